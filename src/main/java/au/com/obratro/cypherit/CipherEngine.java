package au.com.obratro.cypherit;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts with a key made from a password. The algorithm is a javax.crypto
 * transformation such as "AES/CBC/PKCS5Padding"; in CBC mode a fresh random IV stands in front of
 * the encrypted bytes.
 */
public class CipherEngine {
    private final String algorithm;
    private final int keyLength;

    public CipherEngine(String algorithm, int keyLength) {
        this.algorithm = algorithm;
        this.keyLength = keyLength;
    }

    /**
     * The SHA-256 digest of the password, cut to keyLength bits, so the same password always
     * gives the same key.
     */
    public SecretKey generateKey(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(Arrays.copyOf(digest, keyLength / 8), algorithm.split("/")[0]);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the cipher fails.
     */
    public byte[] encryptBytes(String algorithm, SecretKey key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // A random IV in CBC mode, none in ECB
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(data);
            if (iv == null) {
                return encrypted;
            }
            byte[] output = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
            return output;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Returns null when decryption fails: a wrong password or damaged data.
     */
    public byte[] decryptBytes(String algorithm, SecretKey key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            if (algorithm.contains("/CBC")) {
                int ivLength = cipher.getBlockSize();
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, ivLength));
                return cipher.doFinal(data, ivLength, data.length - ivLength);
            }
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public String encryptText(SecretKey key, String text) {
        byte[] encrypted = encryptBytes(algorithm, key, text.getBytes(StandardCharsets.UTF_8));
        return encrypted == null ? "" : Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Returns "" when the text is not Base64 or does not decrypt.
     */
    public String decryptText(SecretKey key, String text) {
        try {
            byte[] decrypted = decryptBytes(algorithm, key, Base64.decode(text, Base64.DEFAULT));
            return decrypted == null ? "" : new String(decrypted, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * The Cipher algorithms of the installed security providers, one a line.
     */
    public String getAvailableAlgorithms() {
        return String.join("\n", new TreeSet<>(Security.getAlgorithms("Cipher")));
    }
}
