/*
 * Hosts the words and file screens as two pages of a ViewPager and routes the options menu to
 * them. Both fragments are built once as fields, the pager adapter hands out those same instances,
 * and the menu handler reaches them directly, either to show the algorithm list or to flip their
 * simpleMode flag and rebuild their views.
 */
package au.com.obratro.cypherit;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The starting screen: the words and file screens as the two sections of a ViewPager.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Kept as fields so the adapter, the menu handler and tests all address the same two instances
     * rather than ones the pager would create.
     */
    final EncryptWordsFragment encryptWordsFragment = EncryptWordsFragment.newInstance(1);
    final EncryptFileFragment encryptFileFragment = EncryptFileFragment.newInstance(2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? encryptWordsFragment : encryptFileFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.title_section1 : R.string.title_section2);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Advanced mode re-creates both screens' views, so that they build their spinners again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_algorithms) {
            encryptWordsFragment.showAlgorithms(null);
            return true;
        }
        if (item.getItemId() == R.id.action_advanced_mode) {
            // A checkable menu item is not toggled by the framework, so the check mark is flipped
            // here, and simple mode is set to its inverse on both screens.
            item.setChecked(!item.isChecked());
            encryptWordsFragment.simpleMode = !item.isChecked();
            encryptFileFragment.simpleMode = !item.isChecked();
            // Detaching and re-attaching in one transaction destroys and rebuilds each fragment's
            // view, and commitNow runs it at once, so the new views already exist when this method
            // returns.
            getSupportFragmentManager().beginTransaction()
                    .detach(encryptWordsFragment).detach(encryptFileFragment)
                    .attach(encryptWordsFragment).attach(encryptFileFragment)
                    .commitNow();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
