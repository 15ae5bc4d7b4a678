/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key derived by PBKDF2 from a
 * password built into the class and a caller-supplied salt. Callers create a hex IV and a hex salt
 * with generateIv and generateSalt, keep them, and must pass the same pair to decrypt that they
 * passed to encrypt. Ciphertext, IV and salt all travel as uppercase hex strings. In encrypt and
 * decrypt, any failure is swallowed and reported as an empty string.
 */
package com.pelbefen.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordFunctionality {
	private static final String sLOG_TAG = PasswordFunctionality.class.getSimpleName();

	private static final int sKEY_SIZE_IN_BYTES = 32;
	private static final int sITERATION_COUNT = 100;
	private static final int sIV_SIZE = 16;

	/**
	 * Encrypt using a key derived from the salt value and the given
	 * Initialization Vector
	 * @param clearText
	 *        Text to encrypt
	 * @param iv
	 *        Initialization Vector
	 * @param saltValue
	 *        Salt Value
	 * @return
	 *        Encrypted string
	 */
	public static String encrypt(String clearText, String iv, String saltValue) {
		String cipherText = "";

		try {
			// Android's default charset is UTF-8, which matches the decoding in decrypt.
			byte[] bytesClearText = clearText.getBytes();
			SecretKey key = deriveKeySecurely(toByte(saltValue));
			byte[] encryptedText = encryptOrDecrypt(bytesClearText, key, toByte(iv), true);
			cipherText = encryptedText != null ? toHex(encryptedText) : "";
		} catch (Exception e) {
		}

		return cipherText;
	}

	/**
	 * Decrypt using a key derived from the salt value and the given
	 * Initialization Vector
	 * @param encryptedText
	 *        Text to decrypt
	 * @param iv
	 *        Initialization Vector
	 * @param saltValue
	 *        Salt Value
	 * @return
	 *        Clear string
	 */
	public static String decrypt(String encryptedText, String iv, String saltValue) {
		String clearText = "";

		try {
			SecretKey key = deriveKeySecurely(toByte(saltValue));
			byte[] encrypted = encryptOrDecrypt(toByte(encryptedText), key, toByte(iv), false);
			String hex = encrypted != null ? new String(encrypted, StandardCharsets.UTF_8) : "";
				clearText = hex;
		} catch (Exception e) {
		}
		return clearText;
	}	

	/**
	 * 16 random bytes, the AES block size that CBC needs for its IV, become 32 hex characters.
	 */
	public static String generateIv() {
		byte[] IVBytes = new byte[sIV_SIZE];
		SecureRandom random;
		random = new SecureRandom();
		random.nextBytes(IVBytes);    
		return toHex(IVBytes);		
	}

	/**
	 * 32 random bytes become 64 hex characters.
	 */
	public static String generateSalt() {
		byte[] saltBytes = new byte[sKEY_SIZE_IN_BYTES];
		SecureRandom random;
		random = new SecureRandom();
		random.nextBytes(saltBytes);    
		return toHex(saltBytes);		
	}

	private static byte[] encryptOrDecrypt(byte[] text, SecretKey key, byte[] iv, boolean encryptOrDecrypt){
		byte[] retVal = null;

		try {
			// PKCS7 pads to 16-byte blocks, so a 5-byte text encrypts to 16 bytes, or 32 hex
			// characters, and a 16-byte text to 32 bytes.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
			cipher.init(encryptOrDecrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			retVal = cipher.doFinal(text);
		} catch (GeneralSecurityException e) {
		}

		return retVal;
	}

	private static SecretKey deriveKeySecurely(byte[] salt) {
		SecretKey retValue = null;

		try {
			// Derives a 32 * 8 = 256-bit key with 100 iterations. A different salt gives a
			// different key, so decrypting with the wrong salt fails the padding check or yields
			// other bytes.
			KeySpec keySpec = new PBEKeySpec(getInternalPassword().toCharArray(), salt, sITERATION_COUNT, sKEY_SIZE_IN_BYTES * 8);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
			retValue = new SecretKeySpec(keyBytes, "AES");
		} catch (NoSuchAlgorithmException e1) {

		} catch (InvalidKeySpecException e1) {
		}

		return retValue;
	}

	private static String getInternalPassword() {
		// hashes the built-in password and swaps each pair of hex characters
		String retVal = "INTERNAL_PASSWORD_PLACEHOLDER"; 
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.reset();
			byte[] hashSrc = retVal.getBytes("UTF-8");
			hashSrc = md.digest(hashSrc);

			StringBuilder sb = new StringBuilder();
			for (byte b : hashSrc) {
			    // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
			    // byte 0x0a becomes "10a", then "0a".
			    sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
			}
			hashSrc = sb.toString().getBytes();
			// Swaps positions 1 and 2, 3 and 4, and so on, leaving the first and last characters
			// in place: "abcd" becomes "acbd".
			for (int i = 1; i < hashSrc.length; i++) {
				if (i % 2 == 0) {
					byte swap = hashSrc[i];
					hashSrc[i] = hashSrc[i - 1];
					hashSrc[i - 1] =swap;
				}
			}
			retVal = new String(hashSrc, "UTF-8");
		} catch (Exception e) {
			// On failure, the unhashed built-in string is used as the password.
			retVal = "INTERNAL_PASSWORD_PLACEHOLDER"; // password for keys
		}
		return retVal;
	}

	/**
	 * Convert a binary byte array into readable hex form
	 */	
	private static String toHex( byte[] buf )
	{
		if ( buf == null )
			return "";
		StringBuffer result = new StringBuffer( 2*buf.length );
		for ( int i = 0; i < buf.length; i++ ) {
			appendHex( result, buf[i] );
		}
		return result.toString();
	}
	private static void appendHex( StringBuffer sb, byte b )
	{
		final String HEX = "0123456789ABCDEF";
		// Masking with 0x0f drops sign extension, so byte -1 gives "FF".
		sb.append( HEX.charAt( ( b >> 4 ) & 0x0f  ) ).append( HEX.charAt( b & 0x0f ) );
	}		

	private static byte[] toByte(String hexString) {
		// Reads two characters per byte, ignoring an odd trailing character. A non-hex pair throws
		// NumberFormatException, which encrypt and decrypt swallow. "FF" parses to 255, and
		// byteValue wraps it to -1.
		int len = hexString.length()/2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
		return result;
	}	

}
