package com.pelbefen.webservice;

import com.pelbefen.util.CommonLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

import org.ksoap2.serialization.SoapObject;

/**
 * Used to generate the CodaHash required in the soap header. This header is used by mobile service to
 * ensure the call is authorised, INCLUDING ANY IN BODY PARAMETERS!!!
 *
 * It is an MD5 encoding of the following string:
 * Nonce		(random 2 digit hex string) e.g. a1
 * C1			e.g. mobprint_m
 * C2			e.g. mobileDataCollection
 * C5			e.g. 1
 * InnerText	This is all of the 'au:value'(s) or 'au:value></au:Value' in the in-body soap params.
 */
public class CodaHashGenerator {
	
	/** Log tag used for all logging */
	private static final String		sLOG_TAG					= "CodaHashGenerator";

    private static final String 	sCHARSET_NAME                = "UTF-8";

    private static final String 	sALGORITHM                   = "MD5";

    /**
     * Hashes the provided string with the CodaHash hash algorithm.
     *
     * @param fullPath
     * @param body
     * @return a String containing the generated CodaHash id for the provided soap request, or only the nonce if an error occurs
     */
    public static String generate(final String fullPath, final SoapObject body) {
    	
    	final Random aRand = new SecureRandom();
    	// nextInt(255) yields 0 to 254, so the nonce runs from "00" to "fe".
    	int nonceInt = aRand.nextInt(255);
    	String nonce = Integer.toHexString(nonceInt);
    	// Pad to two characters, e.g. 10 becomes "a" and then "0a", so the server can always split
    	// off a two-character nonce.
    	if (nonceInt < 16) {
    		nonce = "0" + nonce;
    	}
    	// Every caught error below skips the digest, so on failure the caller gets only the
    	// two-character nonce.
    	String finHash = nonce;
        String nontifiedString = "";

        // e.g. input = "au:mobileDataCollection=0false"
        final MessageDigest messageDigest;
        try {
        	// Segments 2 to 4 are C1, C2 and C5, e.g. "/x/a/b/c" splits to "", "x", "a", "b", "c".
        	// A shorter path throws ArrayIndexOutOfBoundsException and a null path throws
        	// NullPointerException; both are caught below.
        	final String[] splitPath = fullPath.split("/");
        	// Builds "nonce-C1-C2-C5" with the body text appended without a separator, e.g.
        	// "a1-a-b-c" + inner text. The server has to build the same string for the hashes to
        	// match.
        	final String hashString = String.format("%s-%s-%s-%s%s", nonce, splitPath[2], splitPath[3], splitPath[4], getBodyInnerText(body));
            
            // just print the hex output of the hash, NOT String.format("%x",digest) as that destroys the leading 0....
            messageDigest = MessageDigest.getInstance(sALGORITHM);
            
            final byte[] nontifiedData = hashString.getBytes(sCHARSET_NAME);
            final byte[] aDigest = messageDigest.digest(nontifiedData);
            final StringBuilder aHexString = new StringBuilder();

            
            for (byte b : aDigest) {
                // Bytes are signed, so mask to 0 to 255. Padding values below 16 keeps every byte
                // at two hex characters, giving 32 for MD5.
                final int step = b & 0xff;
                if (step < 16) {
                    aHexString.append('0');
                }
                aHexString.append(Integer.toHexString(step).toLowerCase(Locale.US));
            }
            nontifiedString = aHexString.toString();
            finHash += nontifiedString;
        } catch (final NoSuchAlgorithmException e) {
            CommonLog.error(sLOG_TAG, e.toString());
        } catch (final UnsupportedEncodingException e) {
            CommonLog.error(sLOG_TAG, e.toString());
        } catch (final NullPointerException e) {
            CommonLog.error(sLOG_TAG, e.toString());
        } catch (final IndexOutOfBoundsException e) {
            CommonLog.error(sLOG_TAG, e.toString());
        }
        // On success, this is the 2-character nonce followed by the 32-character digest, 34
        // characters in all.
        return finHash;
    }
    
    /**
     * Recursively get all string values from all of the soap object property parameters
     */
    private static String getBodyInnerText(final SoapObject soapObject) {
    	
    	final StringBuilder builder = new StringBuilder();
    	if (soapObject != null) {
    		for (int i = 0; i < soapObject.getPropertyCount(); i++) {
    			final Object obj = soapObject.getProperty(i);
    			// Only String and nested SoapObject properties contribute, depth-first in property
    			// order. Other property types and a null body add nothing.
    			if (obj instanceof String) {
    				builder.append(obj.toString());
    			}
    			else if (obj instanceof SoapObject) {
    				builder.append(getBodyInnerText((SoapObject)obj));
    			}
    		}
    	}
    	return builder.toString();
    }
}
