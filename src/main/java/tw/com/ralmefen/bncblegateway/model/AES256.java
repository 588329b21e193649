/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using an IV and a key
 * that are given as strings and turned into UTF-8 bytes. The public methods handle the text and
 * Base64 conversion and pass raw bytes to the two private static helpers. Those helpers build a
 * new cipher on each call and keep no state between calls.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256 {
	
	public String AES256Encrypt(String IV,String Key,String src){
		// This value is returned unchanged when the runtime reports UTF-8 as unsupported.
		String encryptStr="error";
		byte[] ivBytes, keyBytes, srcBytes, encrypted;
		try {
			ivBytes = IV.getBytes("UTF-8");
			// The key's length in UTF-8 bytes picks the AES variant: 32 ASCII characters give 32
			// bytes and AES-256, while each non-ASCII character takes several bytes and changes
			// that count.
			keyBytes = Key.getBytes("UTF-8");
			srcBytes = src.getBytes("UTF-8");
			encrypted = EncryptAES(ivBytes, keyBytes, srcBytes);
			
			// Base64.DEFAULT puts line breaks into longer output and ends it with a newline.
			encryptStr = Base64.encodeToString(encrypted, Base64.DEFAULT);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return encryptStr;
	}
	
	/**
	 * src is Base64-decoded before it is handed to the cipher. The plaintext is decoded back as UTF-8.
	 */
	public String AES256Decrypt(String IV,String Key,String src){
		String decryptStr="error";
		byte[] ivBytes, keyBytes, srcBytes, decrypted;
		try {
			ivBytes = IV.getBytes("UTF-8");
			keyBytes = Key.getBytes("UTF-8");
			srcBytes = Base64.decode(src, Base64.DEFAULT);
			decrypted = DecryptAES(ivBytes, keyBytes, srcBytes);
			
			decryptStr = new String(decrypted, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return decryptStr;
	}
	
	private static byte[] EncryptAES(byte[] IV, byte[] keyBytes, byte[] btsToEncrypt ) {
        Cipher cipher;
        byte[]  encrypted;

        try {
            IvParameterSpec ivSpec = new IvParameterSpec( IV );
            SecretKeySpec keySpec = new SecretKeySpec( keyBytes, "AES" );
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // AES accepts 16, 24 or 32 key bytes and CBC needs a 16-byte IV; any other length
            // makes init throw, and the catch turns that into null.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec );

            encrypted = cipher.doFinal( btsToEncrypt);

        } catch (Exception e) {
            return null;
        }
        

        return encrypted;
    }

    private static byte[] DecryptAES(byte[] IV, byte[] keyBytes, byte[] btsToDecrypt) {
        Cipher cipher;
        try {
        IvParameterSpec ivSpec = new IvParameterSpec( IV );
            SecretKeySpec keySpec = new SecretKeySpec( keyBytes, "AES" );
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec );

            // A wrong key or IV, or input whose length or padding does not check out, throws in
            // doFinal, and the caller gets null instead of an exception.
            byte[] decrypted = cipher.doFinal(btsToDecrypt);
            return decrypted;

        } catch (Exception e) {
            return null;
        }

    }
	

}
