/*
 * Lets the user pick a file through the system chooser, then encrypts or decrypts its bytes with a
 * password and writes the result into the Download folder under the external storage root.
 * onCreateView inflates the layout, binds the two buttons and fills the spinners, whose listeners
 * store the chosen values in the algorithm, mode, padding and keyLength fields. A button launches
 * ACTION_GET_CONTENT with request code 1000 (encrypt) or 2000 (decrypt). onActivityResult then
 * takes the returned Uri, looks up its display name and hands both, with the code, to
 * encryptOrDecryptFile. That method derives the output name, reads the content through
 * readUriBytes, runs CipherEngine with the current algorithm and keyLength, writes the output and
 * asks the media scanner to index it.
 */
package au.com.obratro.cypherit;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncryptFileFragment extends Fragment {
    /**
     * Kept across onCreateView calls; a later call detaches it from its old parent before
     * inflating a replacement.
     */
    private View rootView;
    /**
     * Written by the spinner listeners and reset to defaults in every onCreateView, so they hold
     * the values current for the next file operation.
     */
    String algorithm, mode, padding;
    /**
     * onCreateView never resets this, so a chosen key length survives re-creation of the view;
     * setupKeyLengthSpinner preselects the entry whose text equals it.
     */
    int keyLength = 56; // default key length
    /**
     * Chooses between the simple algorithm list with only the algorithm spinner set up, and the
     * full lists with mode and padding spinners as well.
     */
    boolean simpleMode = true; // default to simple mode
    private ViewGroup container;

    /**
     * Needs rootView to be inflated first; each button only opens a chooser, and the actual work
     * happens later in onActivityResult.
     */
    private void bindButtons() {
        Button encryptButton = (Button) rootView.findViewById(R.id.btn_encrypt_file);
        Button decryptButton = (Button) rootView.findViewById(R.id.btn_decrypt_file);
        encryptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openEncryptChooser();
            }
        });
        decryptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openDecryptChooser();
            }
        });
    }

    /**
     * Entry 0 of the key length array is a heading equal to the key_length string, and every other
     * entry is parsed as an integer, so those entries must be numeric or Integer.valueOf throws
     * NumberFormatException.
     */
    private void setupKeyLengthSpinner() {
        final Spinner spinner = (Spinner) rootView.findViewById(R.id.spnr_key_length);
        String[] arrKeyLength = getResources().getStringArray(R.array.key_length_array);
        ArrayAdapter<String> keyLengthAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout, arrKeyLength);
        keyLengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String keyOption = parent.getItemAtPosition(pos).toString();
                // Choosing the heading moves the selection to index 1, which fires this listener
                // again with a real value, so keyLength is never set from the heading.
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
        // The listener is attached before the adapter so that selections made from here on,
        // including the preselection below, update keyLength.
        spinner.setAdapter(keyLengthAdapter);
        // Select the current key length, skipping the heading entry
        for (int i = 0; i < arrKeyLength.length; i++) {
            // Index 0 is skipped so the heading is never the preselection; with keyLength 56 the
            // entry whose text is "56" is chosen, and if none matches the spinner stays at its
            // default position.
            if (i != 0) {
                if (arrKeyLength[i].equals(String.valueOf(keyLength))) {
                    spinner.setSelection(i);
                }
            }
        }
    }

    /**
     * onCreateView sets mode before calling this, so the loop can preselect it; a mode that
     * matches no entry leaves the default position.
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
     * Same pattern as the mode spinner; padding must already be set to an entry's exact text for
     * the preselection to happen.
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
     * Uses the application context from getActivity(), so it can only run while the fragment is
     * attached to an activity.
     */
    private void showToast(String message) {
        Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void scanMediaFile(String filename) {
        // Ask the media scanner to pick up the new file
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filename);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().getApplicationContext().sendBroadcast(mediaScanIntent);
    }

    /**
     * The whole input is held in memory, read in 16 KB chunks. Errors are printed, not thrown, and
     * a read that fails, partway or at a failed open (reading a BufferedInputStream that wraps null
     * throws IOException), gives null, so no partial content passes for the whole file.
     */
    private byte[]  readUriBytes(Uri uri) {
        // Each read appends exactly the count it returned, so short reads are handled; a
        // 40000-byte file can arrive, for example, as 16384 + 16384 + 7232 bytes before read
        // returns -1.
        byte[] chunk = new byte[16384];
        ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream();
        int numReadBytes;
        InputStream inputStream = null;
        try {
            inputStream = getActivity().getApplicationContext().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // wrap given inputStream and read data by chunks
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        try {
            while((numReadBytes = bis.read(chunk, 0, chunk.length)) != -1) {
                bytesBuffer.write(chunk, 0, numReadBytes);
            }
            bytesBuffer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // closing the buffered stream also closes the wrapped stream, on success and on error
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An empty source yields a zero-length array, which encryptOrDecryptFile treats as nothing
        // to process.
        return bytesBuffer.toByteArray();
    }

    /**
     * Puts the section number into the arguments bundle under "section_number"; the fragment
     * framework keeps that bundle when it re-creates the fragment.
     */
    public static EncryptFileFragment newInstance(int sectionNumber) {
        EncryptFileFragment fragment = new EncryptFileFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The list shown depends on simpleMode; algorithm is set in onCreateView before this call, and
     * it is preselected only if it equals one entry's text exactly.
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

    @Override
    // File chosen via Android file chooser returns here
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1000 and 2000 match those passed by openEncryptChooser and openDecryptChooser; a
        // cancelled chooser returns no OK result and nothing happens.
        if(resultCode == Activity.RESULT_OK){
            // 0 - Get the Uri of the file selected
            Uri uri = data.getData();
            // 1 - Get file name
            String fileName = getFileName(uri);
            // 2 - Encrypt or Decrypt
            if (requestCode == 1000 || requestCode == 2000) {
                encryptOrDecryptFile(uri, fileName, requestCode);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Detach a previously created view from its parent
        if (rootView != null) {
            // A view can have only one parent, so the old view is removed from its container
            // before a new one is inflated; if inflation fails, this detached view is returned
            // again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            this.container = parent;
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.fragment_encrypt_file, container, false);
            bindButtons();
        } catch (InflateException e) {
            /* keep the existing view */
        }
        // These defaults are applied each time the view is created, so earlier algorithm, mode and
        // padding choices are replaced, while keyLength keeps its last value.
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
     * Returns false when the output path resolves outside Download or when any exception is
     * thrown. Otherwise, if the folder is writable it returns the createNewFile result, and if not
     * it returns the mkdirs result.
     */
    boolean encryptOrDecryptFile(Uri uri, String fileName, int type) {
        EditText passwordText = (EditText) rootView.findViewById(R.id.passwordText);
        // A new engine is built for each call from the fields the spinners last set.
        CipherEngine cipherEngine = new CipherEngine(algorithm, keyLength);
        boolean success = false;
        // Set up file name
        String encryptedFileName = "";
        // Encrypting appends ".enc", so "photo.jpg" becomes "photo.jpg.enc"; decrypting
        // "photo.jpg.enc" finds the last dot at index 9 and strips ".enc" to give "photo.jpg".
        switch (type) {
            case 1000:
                encryptedFileName = fileName + ".enc";
                break;
            case 2000:
                int dotIndex = fileName.lastIndexOf(".");
                // With no dot, dotIndex is -1 and the extension is empty, so a name like "notes"
                // becomes "notes.dec".
                String extension = dotIndex >= 0 ? fileName.substring(dotIndex, fileName.length()) : "";
                if (extension.equals(".enc")) {
                    // Remove the .enc extension from the file name
                    encryptedFileName = fileName.substring(0, dotIndex);
                } else {
                    // Other files get a .dec suffix
                    encryptedFileName = fileName + ".dec";
                }
                break;
        }
        // The output always goes to the Download folder under the external storage root, whatever
        // folder the source came from.
        File downloadDir = new File(Environment.getExternalStorageDirectory() + "/Download/");
        File newFile = new File(downloadDir, encryptedFileName);
        // This check runs before any view is touched, so a display name containing "../" that
        // escapes Download changes nothing and returns false.
        if (!isInsideFolder(downloadDir, newFile)) {
            return false;
        }
        // Post the file names
        TextView txtViewOriginalFileName = (TextView) rootView.findViewById(R.id.file_original_name);
        TextView txtViewEncryptedFileName = (TextView) rootView.findViewById(R.id.file_encrypted_name);
        String strOriginalFileName = getString(R.string.original_file) + "\n  " + fileName;
        String strEncryptedFileName = getString(R.string.encrypted_file) + "\n  " + newFile.toString();
        txtViewOriginalFileName.setVisibility(View.VISIBLE);
        txtViewOriginalFileName.setText(strOriginalFileName);
        txtViewEncryptedFileName.setVisibility(View.VISIBLE);
        txtViewEncryptedFileName.setText(strEncryptedFileName);
        String password = passwordText.getText().toString();

        // Read and encrypt / decrypt file
        try {
            // This is the Download folder itself, the parent of newFile.
            File dirFile = new File(newFile.getParent());
            // Reading happens before the folder is created; a null result from a failed read skips
            // processing below.
            byte[] fileContent = readUriBytes(uri);
            boolean createdPath = false;
            // createdPath stays false when the folder already exists, and that is the value
            // returned if it is not writable.
            if (!dirFile.exists() && !dirFile.isDirectory()) {
                createdPath = dirFile.mkdirs();
            }
            if (dirFile.canWrite()) {
                // Any earlier output with the same name is replaced by a new empty file, which
                // stays empty when the content is null or has zero length.
                if (newFile.exists())
                    newFile.delete();
                boolean createdFile = newFile.createNewFile();
                FileOutputStream fos = null;
                if (fileContent != null && fileContent.length > 0) {
                    byte[] processedBytes = null;
                    // The key is derived from the password text on every call through generateKey,
                    // and the request code alone picks the direction.
                    if (type == 2000) {
                        // Decrypt
                        processedBytes = cipherEngine.decryptBytes(algorithm, cipherEngine.generateKey(password), fileContent);
                    } else {
                        // Encrypt
                        processedBytes = cipherEngine.encryptBytes(algorithm, cipherEngine.generateKey(password), fileContent);
                    }
                    try {
                        fos = new FileOutputStream(newFile);
                        // write(null) throws NullPointerException, so a cipher call that returns
                        // null ends in the NullPointerException handler below.
                        fos.write(processedBytes);
                        fos.flush();
                        fos.close();
                        // The toast appears only after the write, flush and close have all
                        // succeeded.
                        showToast((type == 2000) ? getString(R.string.msg_decrypted) : getString(R.string.msg_encrypted));
                    } catch (IOException e) {
                        showToast(getString(R.string.msg_error_not_copied_to_clipboard));
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        // This path only logs and shows no toast, so the output file is left
                        // empty.
                        Log.i("ContentValues", "Null pointer on decrypt - most likely corrupted encrypted file");
                        e.printStackTrace();
                    } finally {
                        // closed on the error paths too; after a close above this does nothing
                        if (fos != null)
                            fos.close();
                    }
                }
                // The scan runs whether or not content was written, so an empty output file is
                // indexed too.
                scanMediaFile(newFile.toString());
                // Reflects only whether the output file was created, not whether the content was
                // processed and written.
                success = createdFile;
            } else {
                success = createdPath;
            }
        } catch (Exception e) {
            // ignored
        }
        // An exception anywhere in the try block skips both success assignments, so false is
        // returned then.
        return success;
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before the comparison, and the trailing
     * separator stops a sibling such as "Download2/x" from matching the "Download" prefix. For
     * example, "Download/../a.enc" becomes the storage root plus "/a.enc" and is rejected; an
     * IOException is also treated as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void openDecryptChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), 2000);
    }

    /**
     * Request code 1000 makes onActivityResult encrypt the picked file.
     */
    public void openEncryptChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), 1000);
    }

    /**
     * For file Uris the name is the text after the last "/"; for other schemes it is the
     * DISPLAY_NAME of the first row the content resolver returns, and it stays empty if there is
     * no row.
     */
    public String getFileName(Uri uri) {
        String result = "";
        if (uri.getScheme().equals("file")) {
            String path = uri.getPath();
            result = path.substring(path.lastIndexOf("/") + 1, path.length());
        } else {
            Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(uri, null, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    Log.i("ContentValues", "Display Name: " + result);
                }
            } finally {
                // Closed in finally so the cursor is released even if reading the column throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

}
