/*
 * Encrypts and decrypts strings with AES/CBC, carrying the ciphertext as Base64 text, and also
 * gives an MD5 hex digest and a signing-certificate hash. One lazily built instance owns three
 * Cipher objects, which the constructor creates and initCiphers keys from a SHA-256 digest of a
 * fixed passphrase and a fixed IV. encrypt and decrypt both pass through the synchronized convert,
 * so the shared ciphers serve one thread at a time, and failures surface as the unchecked nested
 * SecurityException.
 */
package com.fentenex.moovz.managers;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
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
	private static SecurityManager instance;
	private final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private final String KEY_TRANSFORMATION="AES/ECB/PKCS5Padding";
	private final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";
	private final String CHARSET = "UTF-8";
	private Cipher writer;
	private Cipher reader;
	private Cipher keyWriter;

	/**
	 * The ciphers must exist before initCiphers runs, since getIv reads writer's block size;
	 * checked failures become the runtime SecurityException, so getInstance declares nothing.
	 */
	private SecurityManager() throws SecurityException {
		try {
			writer = Cipher.getInstance(TRANSFORMATION);
			reader = Cipher.getInstance(TRANSFORMATION);
			keyWriter = Cipher.getInstance(KEY_TRANSFORMATION);
			initCiphers("REPLACE_WITH_SECRET_KEY");
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e);
		} catch (UnsupportedEncodingException e) {
			throw new SecurityException(e);
		}
	}

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SecurityManager getInstance() {
        if (instance == null) {
                instance = new SecurityManager();
        }
        return instance;
    }

    /**
     * writer and reader share the key and the IV, while keyWriter uses ECB, which takes no IV.
     * doFinal returns a cipher to this initialized state, so every encrypt starts from the same IV
     * and equal plaintexts give equal ciphertexts.
     */
    protected void initCiphers(String secretKey) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec ivParameterSpec = getIv();
        SecretKeySpec secretKeySpec = getSecretKey(secretKey);

        writer.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        reader.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        keyWriter.init(Cipher.ENCRYPT_MODE, secretKeySpec);
    }

    protected IvParameterSpec getIv() {
        // initialization vector, which is a predefined 16 byte array. Notice that
        // writer.getBlockSize() is 16 byte wide for the AES algorithm.
        byte[] iv = new byte[writer.getBlockSize()];
        // Only the first block-size bytes, 16 for AES, are copied, so the constant must be at
        // least that long or arraycopy throws.
        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, writer.getBlockSize());
        IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

        return ivParamSpec;
    }

    protected SecretKeySpec getSecretKey(String secretKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] keyBytes = createKeyBytes(secretKey);
        return new SecretKeySpec(keyBytes, TRANSFORMATION);
    }

    protected byte[] createKeyBytes(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
        md.reset();
        // SHA-256 maps a passphrase of any length to exactly 32 bytes, which makes an AES-256 key.
        byte[] keyBytes = md.digest(key.getBytes(CHARSET));
        return keyBytes;
    }

    /**
     * Null or empty input gives null, not an exception; NO_WRAP keeps the Base64 on one line, and
     * decrypt must decode with the same flag.
     */
    public String encrypt(String value) throws SecurityException {
        if (TextUtils.isEmpty(value)) {
                Log.w(TAG, "tried to encrypt with value null or empty");
                return null;
        }
        byte[] encrypted;
        try {
            encrypted = convert(writer, value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new SecurityException(e);
        }
        if (encrypted==null) {
                Log.e(TAG, "encrypt convert returned null, so we return null");
                return null;
        }
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Null or empty input is returned unchanged, so an empty string stays empty; a wrong key, IV
     * or padding makes doFinal throw, which convert rethrows as SecurityException.
     */
    public String decrypt(String securedEncodedValue) {
        if (TextUtils.isEmpty(securedEncodedValue)) {
                Log.w(TAG, "tried to decrypt with securedEncodedValue null or empty");
                return securedEncodedValue;
        }
        byte[] encryptedVal = Base64.decode(securedEncodedValue,Base64.NO_WRAP);
        byte[] valueByte = convert(reader, encryptedVal);
        if (valueByte==null) {
                Log.e(TAG, "decrypt convert returned null, so we return null");
                return null;
        }
        try {
        	return new String(valueByte,"UTF-8");
        } catch (UnsupportedEncodingException e) {
        	throw new SecurityException(e);
        }
    }

    /**
     * A Cipher keeps state between calls, hence the lock on the shared instance; null or empty
     * input returns null without calling doFinal.
     */
    private synchronized byte[] convert(Cipher cipher, byte[] bs) throws SecurityException {
        if (bs==null || bs.length==0) {
   			Log.w(TAG, "tried to convert with bs =  "+(bs==null?"null":bs));
                return null;
        }
        try {
                return cipher.doFinal(bs);
        } catch (Exception e) {
                throw new SecurityException(e);
        }
    }

    public static class SecurityException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public SecurityException(Throwable e) {
			super(e);
		}
    }
    
    
    /**
     * Hex-encodes the MD5 of the input's default-charset bytes into 32 lowercase characters, or
     * returns an empty string if MD5 is unavailable.
     */
    public String convertMD5(String md5) {
        try {
               MessageDigest md = MessageDigest.getInstance("MD5");
               md.update(md5.getBytes());
               byte[] haserBytes = md.digest();
               StringBuffer sb = new StringBuffer();
               for(int i=0; i<haserBytes.length; i++) {
                 // The 0xff mask makes a negative byte unsigned, so -1 prints as ff; %02x pads 10
                 // to 0a.
                 sb.append(String.format("%02x", haserBytes[i]&0xff));
               }

               return sb.toString();
       } catch (NoSuchAlgorithmException e){
           e.printStackTrace();
       }

       return "";
    }
    
	/**
	 * Returns the Base64 SHA-1 of the fixed package's last signing certificate, ending in a
	 * newline from Base64.DEFAULT; any failure, such as the package not being found, gives null.
	 */
	public String getKeyHash(Activity act)
	{		
		String keyhash= null;
		try
		{
		    PackageInfo info = act.getPackageManager().getPackageInfo("air.com.fentenex.moovz",PackageManager.GET_SIGNATURES); 
		    for (Signature signature : info.signatures)
		    {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        keyhash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
		        Log.d("KeyHash:", keyhash);
		    }
		 }
		 catch (Exception e) {
		    e.printStackTrace();
		 }
		
		return keyhash;
	}
}
