package com.pelbefen.parser;

import com.pelbefen.entity.ServerCertificateInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Extracts the subject, issuer and validity of a server certificate for display.
 */
public class X509CertificateParser {

	private static final String sCOMMON_NAME = "CN";
	private static final String sORGANIZATIONAL_UNIT = "OU";
	private static final String sORGANIZATION = "O";

	/**
	 * Reads the common name, organizational unit and organization of the subject ("issued to")
	 * and of the issuer ("issued by"), and the validity dates, formatted for the default locale.
	 * Missing values are empty strings, never null.
	 * 
	 * @param certificate
	 *            the server certificate
	 * @return the certificate information; an empty one if certificate is null
	 */
	public static ServerCertificateInfo parseX509Certificate(X509Certificate certificate) {
		if (certificate == null) {
			return new ServerCertificateInfo();
		}

		List<String[]> subject = parseDistinguishedName(certificate.getSubjectX500Principal());
		List<String[]> issuer = parseDistinguishedName(certificate.getIssuerX500Principal());

		return new ServerCertificateInfo(getAttribute(subject, sCOMMON_NAME),
				getAttribute(subject, sORGANIZATIONAL_UNIT),
				getAttribute(subject, sORGANIZATION),
				getAttribute(issuer, sCOMMON_NAME),
				getAttribute(issuer, sORGANIZATIONAL_UNIT),
				getAttribute(issuer, sORGANIZATION),
				formatDate(certificate.getNotAfter()),
				formatDate(certificate.getNotBefore()));
	}

	private static String formatDate(Date date) {
		// A new formatter per call, since certificates are checked on several network threads.
		return date != null ? DateFormat.getDateTimeInstance().format(date) : "";
	}

	/**
	 * Returns the first value of the attribute, or an empty string.
	 */
	private static String getAttribute(List<String[]> attributes, String key) {
		for (String[] attribute : attributes) {
			// The key match ignores case, so "cn" also matches. When a name holds two OU values,
			// only the first is returned.
			if (attribute[0].equalsIgnoreCase(key)) {
				return attribute[1];
			}
		}
		return "";
	}

	/**
	 * Splits an RFC 2253 name (for example "CN=*.example.com,O=Example\, Inc.,C=US") into
	 * key/value pairs, undoing the escapes of the values.
	 */
	private static List<String[]> parseDistinguishedName(X500Principal principal) {
		List<String[]> result = new ArrayList<String[]>();
		if (principal == null) {
			return result;
		}

		String name = principal.getName(X500Principal.RFC2253);
		StringBuilder key = new StringBuilder();
		// The value is collected as bytes because hex escapes give raw UTF-8 bytes. For example,
		// "\C3\A9" decodes to "é" only once both bytes are together.
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		boolean readingValue = false;
		boolean quoted = false;
		Charset utf8 = Charset.forName("UTF-8");

		int i = 0;
		while (i < name.length()) {
			char c = name.charAt(i);
			if (!readingValue) {
				// Only the first '=' starts the value. Later '=' characters are kept as part of
				// the value.
				if (c == '=') {
					readingValue = true;
				} else if (c != ' ') {
					key.append(c);
				}
				i++;
			} else if (c == '\\' && i + 1 < name.length()) {
				// Escaped character, or a byte given as two hex digits
				if (i + 2 < name.length() && isHexDigit(name.charAt(i + 1)) && isHexDigit(name.charAt(i + 2))) {
					// Each hex pair is one byte, written as it is, not as a character.
					value.write(Integer.parseInt(name.substring(i + 1, i + 3), 16));
					i += 3;
				} else {
					// An escaped character is written as its UTF-8 bytes, so it mixes with hex
					// bytes in the same buffer.
					int codePoint = name.codePointAt(i + 1);
					writeText(value, new String(Character.toChars(codePoint)), utf8);
					i += 1 + Character.charCount(codePoint);
				}
			} else if (c == '"') {
				// The quote marks themselves are dropped. Separators between them stay part of the
				// value.
				quoted = !quoted;
				i++;
			} else if (!quoted && (c == ',' || c == '+' || c == ';')) {
				// '+' ends a value too, so each part of a multi-valued RDN becomes its own pair.
				result.add(new String[] { key.toString().trim(), new String(value.toByteArray(), utf8) });
				key.setLength(0);
				value.reset();
				readingValue = false;
				i++;
			} else {
				// A backslash at the very end of the name also lands here and is kept as text.
				int codePoint = name.codePointAt(i);
				writeText(value, new String(Character.toChars(codePoint)), utf8);
				i += Character.charCount(codePoint);
			}
		}
		// The last attribute has no trailing separator, so it is added here. Trailing text that
		// has no '=' is dropped.
		if (readingValue) {
			result.add(new String[] { key.toString().trim(), new String(value.toByteArray(), utf8) });
		}
		return result;
	}

	private static void writeText(ByteArrayOutputStream stream, String text, Charset charset) {
		byte[] bytes = text.getBytes(charset);
		stream.write(bytes, 0, bytes.length);
	}

	private static boolean isHexDigit(char c) {
		return Character.digit(c, 16) >= 0;
	}
}
