/*
 * Drives MainActivity end to end under Robolectric: text is typed and buttons clicked on the two
 * fragments' root views, then the screens, clipboard, toasts, dialogs and files in the Download
 * folder are checked. Every helper that acts idles the main looper afterwards, so posted work has
 * finished before assertions run. choose stands in for the system file picker by answering the
 * started activity with a file URI or a cancel, and selectMenuItem refetches both views because
 * advanced mode rebuilds them.
 */
package au.com.obratro.cypherit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The app's jobs, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private View words;
    private View file;
    /**
     * Encrypted and decrypted files are looked for here by name.
     */
    private final File download = new File(Environment.getExternalStorageDirectory(), "Download");

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets work posted during setup finish, so both fragments have views to fetch.
        shadowOf(Looper.getMainLooper()).idle();
        words = activity.encryptWordsFragment.getView();
        file = activity.encryptFileFragment.getView();
    }

    private void type(View screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(View screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String selected(View screen, int id) {
        return ((Spinner) screen.findViewById(id)).getSelectedItem().toString();
    }

    /** Presses a file button and hands back the chosen file as the picker's result, or cancels. */
    private void choose(int buttonId, File chosen) {
        click(file, buttonId);
        ShadowActivity shadow = shadowOf(activity);
        // The button is expected to have started an activity for result; its intent is answered
        // below as the picker's reply.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        if (chosen == null) {
            shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        } else {
            shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void selectMenuItem(int id) {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Views are fetched again since the advanced-mode toggle detaches and re-attaches both
        // fragments, leaving the old references stale.
        words = activity.encryptWordsFragment.getView();
        file = activity.encryptFileFragment.getView();
    }

    @Test
    public void startShowsBothScreensWithKeyLength128() {
        // Simple mode offers whole transformation strings, with AES in CBC mode and PKCS5 padding
        // selected at start.
        assertEquals("AES/CBC/PKCS5Padding", selected(words, R.id.spnr_algorithm));
        assertEquals("128", selected(words, R.id.spnr_key_length));
        assertEquals("128", selected(file, R.id.spnr_key_length));
        assertEquals(activity.getString(R.string.msg_encrypted_decrypted_text), ((TextView) words.findViewById(R.id.text_encrypted)).getHint().toString());
        assertEquals(View.VISIBLE, file.findViewById(R.id.btn_encrypt_file).getVisibility());
        // No file has been chosen yet, so the original-name label is hidden.
        assertEquals(View.GONE, file.findViewById(R.id.file_original_name).getVisibility());
    }

    @Test
    public void encryptsAndDecryptsWords() {
        type(words, R.id.passwordText, "secret");
        type(words, R.id.text_original, "Meet at noon, café 5");
        click(words, R.id.btn_encrypt_words);
        String encrypted = text(words, R.id.text_encrypted);
        assertNotEquals("Meet at noon, café 5", encrypted);
        // The text is 21 UTF-8 bytes, since é takes two, so AES padding alone makes two 16-byte
        // blocks: at least 32 decoded bytes.
        assertTrue(Base64.decode(encrypted, Base64.DEFAULT).length >= 32);

        // The Base64 output is fed back as input, so decrypting should restore the text exactly.
        type(words, R.id.text_original, encrypted);
        click(words, R.id.btn_decrypt_words);
        assertEquals("Meet at noon, café 5", text(words, R.id.text_encrypted));

        type(words, R.id.passwordText, "other");
        click(words, R.id.btn_decrypt_words);
        // A different password must not recover the text; the output may be empty or garbled.
        assertNotEquals("Meet at noon, café 5", text(words, R.id.text_encrypted));
    }

    @Test
    public void copiesOutputAndClears() {
        type(words, R.id.passwordText, "secret");
        type(words, R.id.text_original, "hello");
        click(words, R.id.btn_encrypt_words);
        click(words, R.id.btn_copy_words);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly what the output field shows.
        assertEquals(text(words, R.id.text_encrypted), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.msg_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        click(words, R.id.btn_clear_words);
        assertEquals("", text(words, R.id.text_original));
        assertEquals("", text(words, R.id.text_encrypted));
    }

    @Test
    public void decryptingTextThatIsNotBase64EmptiesOutputAndCopySkipsIt() {
        type(words, R.id.passwordText, "secret");
        // The '!' is outside the Base64 alphabet, so decoding fails before any decryption.
        type(words, R.id.text_original, "hello!");
        click(words, R.id.btn_decrypt_words);
        assertEquals("", text(words, R.id.text_encrypted));
        click(words, R.id.btn_copy_words);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // With an empty output the copy button leaves the clipboard untouched and shows no toast.
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void encryptsAndDecryptsAChosenFile() throws Exception {
        // 2000 copies of a 19-byte line give 38,000 bytes, many cipher blocks rather than one.
        byte[] original = "A file's own bytes\n".repeat(2000).getBytes("UTF-8");
        File chosen = new File(activity.getCacheDir(), "notes.txt");
        Files.write(chosen.toPath(), original);
        type(file, R.id.passwordText, "secret");

        choose(R.id.btn_encrypt_file, chosen);
        File encrypted = new File(download, "notes.txt.enc");
        assertEquals(activity.getString(R.string.msg_encrypted), ShadowToast.getTextOfLatestToast());
        byte[] encryptedBytes = Files.readAllBytes(encrypted.toPath());
        // Padding and any IV make the encrypted file larger than the original.
        assertTrue(encryptedBytes.length > original.length);
        // ISO-8859-1 maps each byte to one character, so this searches the raw bytes for the
        // plaintext.
        assertFalse(new String(encryptedBytes, "ISO-8859-1").contains("A file's own bytes"));

        choose(R.id.btn_decrypt_file, encrypted);
        // Decrypting notes.txt.enc drops the .enc suffix and writes notes.txt beside it.
        assertArrayEquals(original, Files.readAllBytes(new File(download, "notes.txt").toPath()));
        assertEquals(View.VISIBLE, file.findViewById(R.id.file_encrypted_name).getVisibility());
        assertTrue(text(file, R.id.file_encrypted_name).endsWith("notes.txt"));
    }

    @Test
    public void fileRules() throws Exception {
        File chosen = new File(activity.getCacheDir(), "photo.jpg");
        byte[] original = {1, 2, 3, 4, 5};
        Files.write(chosen.toPath(), original);
        type(file, R.id.passwordText, "secret");

        // A cancelled picker must write nothing.
        choose(R.id.btn_encrypt_file, null);
        assertFalse(new File(download, "photo.jpg.enc").exists());

        choose(R.id.btn_encrypt_file, chosen);
        File encrypted = new File(download, "photo.jpg.enc");
        assertTrue(encrypted.exists());

        // A wrong password leaves the output without the original bytes, and nothing crashes
        type(file, R.id.passwordText, "wrong");
        choose(R.id.btn_decrypt_file, encrypted);
        // readAllBytes would throw if no file were written, so this also checks that an output
        // appears.
        assertFalse(Arrays.equals(original, Files.readAllBytes(new File(download, "photo.jpg").toPath())));

        // A name without ".enc" gets ".dec"
        choose(R.id.btn_decrypt_file, chosen);
        assertTrue(new File(download, "photo.jpg.dec").exists());

        // A read that fails partway encrypts nothing and reports no success
        File broken = new File(activity.getCacheDir(), "broken.txt");
        // This stream yields 100 bytes of 'a' and then throws, imitating a read that breaks
        // mid-file.
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.fromFile(broken), new InputStream() {
            private int left = 100;
            @Override
            public int read() throws IOException {
                if (left == 0) throw new IOException("read failed");
                left--;
                return 'a';
            }
        });
        // Earlier choices showed toasts; resetting makes the count below cover this choice alone.
        ShadowToast.reset();
        choose(R.id.btn_encrypt_file, broken);
        assertEquals(0, ShadowToast.shownToastCount());
        // File.length is 0 for a missing file as well as an empty one, so either outcome passes.
        assertEquals(0, new File(download, "broken.txt.enc").length());
    }

    @Test
    public void menuShowsAvailableAlgorithms() {
        selectMenuItem(R.id.action_algorithms);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_available_algorithms), shadowOf(dialog).getTitle().toString());
        // Names come sorted one per line, so AES followed by a newline marks it as a whole entry
        // that is not the last.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("AES\n"));
    }

    @Test
    public void advancedModeOffersFullListsAndSwitchesBack() {
        selectMenuItem(R.id.action_advanced_mode);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_advanced_mode).isChecked());
        Spinner algorithm = (Spinner) words.findViewById(R.id.spnr_algorithm);
        // In advanced mode the algorithm, mode and padding are separate spinners, the algorithm
        // list starting with AES then Blowfish.
        assertEquals("AES", algorithm.getSelectedItem().toString());
        assertEquals("Blowfish", algorithm.getItemAtPosition(1).toString());
        assertEquals("CBC", selected(words, R.id.spnr_mode));
        assertEquals("PKCS5Padding", selected(words, R.id.spnr_padding));
        assertEquals("AES", selected(file, R.id.spnr_algorithm));

        // Idling after choosing Blowfish lets the selection's callbacks run before encrypting.
        algorithm.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        type(words, R.id.passwordText, "secret");
        type(words, R.id.text_original, "fish");
        click(words, R.id.btn_encrypt_words);
        type(words, R.id.text_original, text(words, R.id.text_encrypted));
        click(words, R.id.btn_decrypt_words);
        assertEquals("fish", text(words, R.id.text_encrypted));

        selectMenuItem(R.id.action_advanced_mode);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_advanced_mode).isChecked());
        // Switching back restores the combined transformation list on the words screen.
        assertEquals("AES/CBC/PKCS5Padding", selected(words, R.id.spnr_algorithm));
        // In simple mode the file screen's mode spinner is given no adapter.
        assertEquals(null, ((Spinner) file.findViewById(R.id.spnr_mode)).getAdapter());
    }
}
