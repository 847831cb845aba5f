/*
 * Encrypts or decrypts text typed by the user with a password and shows the result in a second
 * view, from which it can be copied to the clipboard or cleared. The spinner setup works like the
 * file screen: onCreateView inflates the layout, binds the four buttons, presets the algorithm
 * fields and fills the spinners, whose listeners keep those fields current. Each encrypt or
 * decrypt click builds a fresh CipherEngine from algorithm and keyLength, derives a key from the
 * password, and writes the engine's output into text_encrypted. The same input box serves as
 * plaintext for encryption and ciphertext for decryption.
 */
package au.com.obratro.cypherit;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class EncryptWordsFragment extends Fragment {

    /**
     * Every handler looks up its views through this field, so none of them may run before
     * onCreateView has inflated it.
     */
    private View rootView;
    String algorithm, mode, padding;
    /**
     * onCreateView does not reset this, so the last chosen length is kept when the view is
     * re-created.
     */
    int keyLength = 56; // default key length
    boolean simpleMode = true; // default to simple mode
    private ViewGroup container;

    /**
     * Entry 0 of the key length array is a heading matching the key_length string, and every other
     * entry must parse as an integer.
     */
    private void setupKeyLengthSpinner() {
        final Spinner spinner = (Spinner) rootView.findViewById(R.id.spnr_key_length);
        String[] arrKeyLength = getResources().getStringArray(R.array.key_length_array);
        ArrayAdapter<String> keyLengthAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout, arrKeyLength) ;
        keyLengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String keyOption = parent.getItemAtPosition(pos).toString();
                // Set the key length accordingly
                if (!keyOption.equals(getString(R.string.key_length))) {
                    keyLength = Integer.valueOf(parent.getItemAtPosition(pos).toString());
                } else {
                    // the heading entry was picked, move to the first key length
                    spinner.setSelection(1);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The adapter is set after the listener so the preselection below goes through it and
        // updates keyLength.
        spinner.setAdapter(keyLengthAdapter);
        // Select the current key length, skipping the heading entry
        for (int i = 0; i < arrKeyLength.length; i++) {
            // Index 0 is skipped so the heading is never preselected; if no entry equals
            // keyLength, the default position is kept.
            if (i != 0) {
                if (arrKeyLength[i].equals(String.valueOf(keyLength))) {
                    spinner.setSelection(i);
                }
            }
        }
    }

    /**
     * mode is set in onCreateView before this runs, so the loop preselects it when it matches an
     * entry's text exactly.
     */
    private void setupModeSpinner() {
        final Spinner spinner = (Spinner) rootView.findViewById(R.id.spnr_mode);
        String[] arrModes = getResources().getStringArray(R.array.mode_array);
        ArrayAdapter<String> modesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout, arrModes);
        modesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                mode = parent.getItemAtPosition(pos).toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setAdapter(modesAdapter);
        // Select the current mode
        for (int i = 0; i < arrModes.length; i++) {
            if (arrModes[i].equals(mode)) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Same pattern as the mode spinner, preselecting the padding set in onCreateView.
     */
    private void setupPaddingSpinner() {
        final Spinner spinner = (Spinner) rootView.findViewById(R.id.spnr_padding);
        String[] arrPaddingTypes = getResources().getStringArray(R.array.padding_array);
        ArrayAdapter<String> paddingsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout, arrPaddingTypes);
        paddingsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                padding = parent.getItemAtPosition(pos).toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setAdapter(paddingsAdapter);
        // Select the current padding
        for (int i = 0; i < arrPaddingTypes.length; i++) {
            if (arrPaddingTypes[i].equals(padding)) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Takes its context from rootView, so it works only after the view has been inflated.
     */
    private void showToast(String message) {
        Toast.makeText(rootView.getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is detached; the positive
     * button has an empty handler, so clicking it only dismisses the dialog.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Stores the section number in the arguments bundle under "section_number", which the
     * framework restores when it re-creates the fragment.
     */
    public static EncryptWordsFragment newInstance(int sectionNumber) {
        EncryptWordsFragment fragment = new EncryptWordsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The simple or full list is chosen by simpleMode, and the algorithm preset in onCreateView is
     * selected only if it equals an entry exactly.
     */
    private void setupAlgorithmSpinner() {
        final Spinner spinner = (Spinner) rootView.findViewById(R.id.spnr_algorithm);
        // Fill simple options if in simple mode
        String[] arrAlgorithms;
        if (simpleMode) {
            arrAlgorithms = getResources().getStringArray(R.array.algorithm_simple_array);
        } else {
            arrAlgorithms = getResources().getStringArray(R.array.algorithm_array);
        }
        ArrayAdapter<String> algorithmAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout, arrAlgorithms);
        algorithmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                algorithm = parent.getItemAtPosition(pos).toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setAdapter(algorithmAdapter);
        // Select the current algorithm
        for (int i = 0; i < arrAlgorithms.length; i++) {
            if (arrAlgorithms[i].equals(algorithm)) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Each handler forwards the clicked view to a public method, and those methods find their own
     * views through rootView.
     */
    private void bindButtons() {
        Button encryptButton = (Button) rootView.findViewById(R.id.btn_encrypt_words);
        Button decryptButton = (Button) rootView.findViewById(R.id.btn_decrypt_words);
        ImageButton clearButton = (ImageButton) rootView.findViewById(R.id.btn_clear_words);
        ImageButton copyButton = (ImageButton) rootView.findViewById(R.id.btn_copy_words);
        encryptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                encryptWords(v);
            }
        });
        decryptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                decryptWords(v);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearWords(v);
            }
        });
        copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copyEncryptedText(v);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Detach a previously created view from its parent
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            this.container = parent;
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_encrypt_words, container, false);
            bindButtons();
        } catch (InflateException e) {
            /* keep the existing view */
        }
        // The defaults are applied on each view creation, replacing earlier spinner choices for
        // algorithm, mode and padding but not keyLength.
        if (!simpleMode) {
            // Advanced mode
            algorithm = getString(R.string.alg_AES);
            mode = getString(R.string.mode_CBC);
            padding = getString(R.string.padding_PKCS5Padding);
            setupAlgorithmSpinner();
            setupModeSpinner();
            setupPaddingSpinner();
        } else {
            // Simple AES
            algorithm = getString(R.string.alg_simp_AES_CBC_PKCS5Padding);
            setupAlgorithmSpinner();
        }
        setupKeyLengthSpinner();
        return rootView;
    }

    /**
     * Asks a CipherEngine built from the current fields for its algorithm listing and shows that
     * text in an alert dialog.
     */
    public void showAlgorithms(View view) {
        CipherEngine cipherEngine = new CipherEngine(algorithm, keyLength);
        String strAlgorithms = cipherEngine.getAvailableAlgorithms();
        showAlert(getString(R.string.msg_available_algorithms), strAlgorithms);
    }

    /**
     * The output is emptied, so its hint shows the placeholder message and copy skips it.
     */
    public void clearWords(View view) {
        EditText originalText = (EditText) rootView.findViewById(R.id.text_original);
        TextView encryptedText = (TextView) rootView.findViewById(R.id.text_encrypted);
        // The input is cleared too, so the next encrypt or decrypt starts from empty text.
        originalText.setText("");
        encryptedText.setText("");
    }

    /**
     * Copies only when the output view is non-empty; any exception while reaching the clipboard
     * service shows the not-copied toast instead.
     */
    public void copyEncryptedText(View view) {
        TextView textView = (TextView) rootView.findViewById(R.id.text_encrypted);
        String strText = textView.getText().toString();
        if (!strText.equals("")) {
            try {
                ClipboardManager clipboardManager = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip is labelled with the msg_encrypt string whichever direction produced
                // the text.
                clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.msg_encrypt), strText));
                showToast(getString(R.string.msg_copied_to_clipboard));
            } catch (Exception e) {
                showToast(getString(R.string.msg_error_not_copied_to_clipboard));
            }
        }
    }

    /**
     * Reads the input box as ciphertext and replaces the output view's text with whatever
     * decryptText returns.
     */
    public void decryptWords(View view) {
        EditText passwordText = (EditText) rootView.findViewById(R.id.passwordText);
        EditText originalText = (EditText) rootView.findViewById(R.id.text_original);
        TextView encryptedText = (TextView) rootView.findViewById(R.id.text_encrypted);
        String password = passwordText.getText().toString();
        String originalString = originalText.getText().toString();
        CipherEngine cipherEngine = new CipherEngine(algorithm, keyLength);
        // The key comes from generateKey on the password text, and the engine from the algorithm
        // and keyLength current at the time of the click.
        encryptedText.setText(cipherEngine.decryptText(cipherEngine.generateKey(password), originalString));
    }

    /**
     * The password and text are passed as typed, with no check for empty values, and the engine's
     * result replaces the output view's text.
     */
    public void encryptWords(View view) {
        EditText passwordText = (EditText) rootView.findViewById(R.id.passwordText);
        EditText originalText = (EditText) rootView.findViewById(R.id.text_original);
        TextView encryptedText = (TextView) rootView.findViewById(R.id.text_encrypted);
        String password = passwordText.getText().toString();
        String originalString = originalText.getText().toString();
        CipherEngine cipherEngine = new CipherEngine(algorithm, keyLength);
        encryptedText.setText(cipherEngine.encryptText(cipherEngine.generateKey(password), originalString));
    }


}
