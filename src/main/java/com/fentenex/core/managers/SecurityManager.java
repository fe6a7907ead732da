/*
 * Encrypts and decrypts strings with AES in CBC mode, producing and accepting Base64 text. The
 * single instance builds its ciphers once: the key is the SHA-256 digest of a fixed string and the
 * IV is a fixed block of bytes. So decrypt undoes encrypt, and the same plaintext always gives the
 * same ciphertext. Both paths go through convert, which runs the shared cipher under the instance
 * lock and turns any cipher failure into the unchecked SecurityException.
 */
package com.fentenex.core.managers;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityManager {
    private final String TAG = SecurityManager.class.getSimpleName();
    private final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final String KEY_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";
    private final String CHARSET = "UTF-8";

    /**
     * Unchecked wrapper that lets crypto and encoding failures leave encrypt, decrypt and the
     * constructor without checked throws clauses.
     */
    public static class SecurityException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public SecurityException(Throwable e) {
            super(e);
        }
    }

    /**
     * writer and reader keep state between calls, so they are used only inside the synchronized
     * convert.
     */
    private Cipher writer;
    private Cipher reader;
    private Cipher keyWriter;


    private static SecurityManager instance = null;

    /**
     * Creating the instance runs cipher setup; a failure there surfaces as SecurityException from
     * this first call.
     */
    public static SecurityManager getInstance() {
        if (instance == null) {
            instance = new SecurityManager();

        }
        return instance;
    }

    private SecurityManager() throws SecurityException {
        try {
            writer = Cipher.getInstance(TRANSFORMATION);
            reader = Cipher.getInstance(TRANSFORMATION);
            keyWriter = Cipher.getInstance(KEY_TRANSFORMATION);
            // Must run after writer is created, because getIv reads writer's block size.
            initCiphers("PLACEHOLDER_SECRET_KEY");
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        } catch (UnsupportedEncodingException e) {
            throw new SecurityException(e);
        }
    }

    protected void initCiphers(String secretKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Both CBC ciphers get the same IV and key, which is what lets reader undo writer's
        // output.
        IvParameterSpec ivParameterSpec = getIv();
        SecretKeySpec secretKeySpec = getSecretKey(secretKey);

        writer.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        reader.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        keyWriter.init(Cipher.ENCRYPT_MODE, secretKeySpec);
    }

    protected IvParameterSpec getIv() {
        // AES has a 16-byte block, so the first 16 bytes of the string's default-charset encoding
        // become the IV. A string shorter than the block size would make arraycopy throw.
        byte[] iv = new byte[writer.getBlockSize()];
        System.arraycopy("PLACEHOLDER_IV_VALUE_000000000000".getBytes(), 0, iv, 0,
                writer.getBlockSize());
        IvParameterSpec ivParamsSpec = new IvParameterSpec(iv);
        return ivParamsSpec;
    }


    protected SecretKeySpec getSecretKey(String secretKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        // SHA-256 yields 32 bytes, so the key is always AES-256 whatever the length of the input
        // string.
        byte[] keyBytes = createKeyBytes(secretKey);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, TRANSFORMATION);
        return secretKeySpec;
    }

    protected byte[] createKeyBytes(String key) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
        md.reset();
        // The text is encoded as UTF-8 before hashing, so the same text gives the same key on any
        // platform.
        byte[] keyBytes = md.digest(key.getBytes(CHARSET));
        return keyBytes;
    }


    public String encrypt(final String valueToEncrypt) throws SecurityException {
        // Null or empty input returns null rather than an empty ciphertext.
        if (TextUtils.isEmpty(valueToEncrypt)) {
            Log.w(TAG, "tried to encrypt with value null or empty");
            return null;
        }

        byte[] encValue = null;
        try {
            encValue = convert(writer, valueToEncrypt.getBytes(CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new SecurityException(e);
        }

        if (encValue == null) {
            Log.e(TAG, "encrypt convert returned null, so we return null");
            return null;
        }

        // NO_WRAP keeps the Base64 output on one line and matches the flag that decrypt uses.
        String result = Base64.encodeToString(encValue, Base64.NO_WRAP);
        return result;
    }


    public String decrypt(final String securedEncodedValue) {
        if (TextUtils.isEmpty(securedEncodedValue)) {
            Log.w(TAG, "tried to decrypt with securedEncodedValue null or empty");
            // Unlike encrypt, null or empty input comes back unchanged rather than as null.
            return securedEncodedValue;
        }

        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not
        // wrapped. Input that decodes to zero bytes makes convert return null, so decrypt returns
        // null.
        byte[] securedValue = Base64.decode(securedEncodedValue, Base64.NO_WRAP);
        byte[] encValue = convert(reader, securedValue);

        if (encValue == null) {
            Log.e(TAG, "decrypt convert returned null, so we return null");
            return null;
        }

        String decryptedValue = null;
        try {
            decryptedValue = new String(encValue, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new SecurityException(e);
        }
        return decryptedValue;
    }


    /**
     * Cipher objects are shared by every caller, hence the lock. doFinal returns the cipher to its
     * initialized state, so the same key and IV apply to the next call. A wrong key or truncated
     * ciphertext raises BadPaddingException, which is rethrown as SecurityException.
     */
    private synchronized byte[] convert(Cipher cipher, byte[] bs) throws SecurityException {
        if (bs == null || bs.length == 0) {
            Log.w(TAG, "tried to convert with bs =  " + (bs == null ? "null" : bs));
            return null;
        }
        try {
            byte[] encValue;
            encValue = cipher.doFinal(bs);
            return encValue;
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }
}
