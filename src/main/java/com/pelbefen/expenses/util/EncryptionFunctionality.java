/*
 * Static hashing helpers: an HMAC-SHA256 of a UTF-8 string, returned as Base64 text, and a raw MD5
 * digest of a byte array. Algorithm, key and encoding failures are caught, so callers get an empty
 * string or null instead of an exception.
 */
package com.pelbefen.expenses.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionFunctionality
{
	@SuppressWarnings("unused")
	private static final String sLOG_TAG = EncryptionFunctionality.class
			.getSimpleName();
	
	private static final String sUTF8 = "UTF-8";
	private static final String sHMAC_SHA256 = "HmacSHA256";
	private static final String sMD5 = "MD5";
	
	/**
	 * Creates a HMAC SHA256 code.
	 * 
	 * @param pKey
	 *            Key to create code.
	 * @param pValue
	 *            String value.
	 * @return encoded string.
	 */
	public static String HMAC(byte[] pKey, String pValue)
	{
		String encoded = "";
		try
		{
			Mac sha256_HMAC = Mac.getInstance(sHMAC_SHA256);
			SecretKeySpec secret_key = new SecretKeySpec(pKey, sHMAC_SHA256);
			sha256_HMAC.init(secret_key);
			byte[] toEncode = sha256_HMAC.doFinal(pValue.getBytes(sUTF8));
			// Base64 without line breaks, so the 32-byte MAC always becomes 44 characters.
			encoded = new String(org.apache.commons.codec.binary.Base64
					.encodeBase64(toEncode));
		}
		catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e)
		{
			encoded = "";
		}
		return encoded;
	}
	
	public static byte[] MD5(byte[] pInput)
	{
		byte[] byteData = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(sMD5);
			md.update(pInput);
			byteData = md.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		// Null if MD5 is unavailable; otherwise a 16-byte binary digest, not hex text.
		return byteData;
	}
}
