/*
 * Installs process-wide HTTPS defaults and records what each handshake found in public static
 * fields. setTrustManagerAndHostnameVerifier stores the context and preferences, marks SSL as not
 * configured, and then, on a background thread, installs a hostname verifier and a TLS socket
 * factory before marking it configured. The factory's trust manager either defers wholly to the
 * platform trust managers or requires a non-empty RSA chain, parses the leaf, runs platform
 * validation that the allow-untrusted preference can relax, and compares the leaf key's hex with a
 * saved value. The other methods read CONTEXT and PREFERENCES, so that setup call must come first.
 */
package com.pelbefen.security;

import android.content.Context;

import com.pelbefen.entity.MobileDiagnostics;
import com.pelbefen.entity.ServerCertificateInfo;
import com.pelbefen.parser.X509CertificateParser;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.util.CommonLog;

import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLUtilities {
	private static final String sLOG_TAG = "SSLUtilities";
	
	/**
	 * When true, checkPublicKey throws unless the server key matches the saved one; when false, it
	 * sets CHECK_SERVER_TRUSTED without comparing.
	 */
	public static boolean MUST_CHECK_SAVED_PUBLIC_KEYS = true;
	
	/**
	 * When true, the trust manager only runs the platform trust managers and skips the chain, RSA
	 * and public key checks.
	 */
	public static boolean CHECK_GOOGLE_CALL = false;
	public static boolean CHECK_CLIENT_TRUSTED = false;
	public static boolean CHECK_SERVER_TRUSTED = false;
	/**
	 * Set only by setTrustManagerAndHostnameVerifier; checkPublicKey and getClientCertificates
	 * read it.
	 */
	protected static Context CONTEXT;
	public static boolean CHECK_HOSTNAME_VERIFIED = false;
	/**
	 * Hex of the last leaf public key that checkPublicKey saw; null until then.
	 */
	public static String PUBLIC_KEY = null;
	/**
	 * When true, the hostname verifier accepts any host without further checks.
	 */
	public static boolean FORCE_CONNECTION_FOR_ABOUT = false;
	/**
	 * Parsed leaf of the handshake in progress, written under the class lock; the private
	 * checkServerTrusted marks it untrusted.
	 */
	public static ServerCertificateInfo SERVER_CERTIFICATE_INFO;
	protected static CommonPreferenceManager PREFERENCES;
	public static MobileDiagnostics TEMPORAL_MOBILE_DIAGNOSTIC;

	public static final String CHECK_SERVER_TRUSTED_ERROR = "CheckServerTrusted:";
	
	/**
	 * An instance holds no state; constructing one only resets the shared static flags.
	 */
	public SSLUtilities() {
		CHECK_GOOGLE_CALL = false;
		CHECK_CLIENT_TRUSTED = false;
		CHECK_SERVER_TRUSTED = false;
		CHECK_HOSTNAME_VERIFIED = false;
		PUBLIC_KEY = null;
		MUST_CHECK_SAVED_PUBLIC_KEYS = true;
	}
	
	/**
	 * A null context does nothing and leaves the SSL-configured preference as it was.
	 */
	public static void setTrustManagerAndHostnameVerifier(final Context context) {
		if (context != null) {
			CONTEXT = context;
			PREFERENCES = new CommonPreferenceManager(CONTEXT);
			TEMPORAL_MOBILE_DIAGNOSTIC = DynamicPreference.getMobileDiagnostics(context);
			// SSL is flagged as not configured until the Hostname Verifier and the SocketFactory
			// have been set in the background thread
			DynamicPreference.setSSLConfigured(context, false);
			new Thread() {
				public void run() {
					createHostnameVerifier(context);
					// The configured flag is set only after this returns; if the factory is null,
					// setDefaultSSLSocketFactory throws and the flag stays false.
					createTrustManager();
					DynamicPreference.setSSLConfigured(context, true);
				}
			}.start(); 
		}
	}
	
	public static void createTrustManager() {
		HttpsURLConnection.setDefaultSSLSocketFactory(getSSLSocketFactory());
	}
	
	public static void createHostnameVerifier(Context context) {
		// The custom verifier is installed only when the allow-untrusted preference is on;
		// otherwise the platform default stays in place.
		if (PREFERENCES.getAllowUntrustedCertificates()) {
			// The original default is captured only once, because after the first call the default
			// is the custom verifier, and capturing it would make its fallback call itself.
			if (sDEFAULT_HOSTNAME_VERIFIER == null) {
				sDEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
			}
			HttpsURLConnection.setDefaultHostnameVerifier(getX509HostnameVerifier(context));
		}
	}
	
	private static SSLSocketFactory getSSLSocketFactory() {
		TrustManager[] trustAllCerts = createTrustAllCerts();
		// May be null when registration fails, and SSLContext.init then uses its default key
		// managers.
		KeyManager[] keyManagers = getClientCertificates();
		NoSSLv3SocketFactory result = null;
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(keyManagers, trustAllCerts, new java.security.SecureRandom());
			result = new NoSSLv3SocketFactory(sc.getSocketFactory());
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			CommonLog.error(sLOG_TAG, e.toString());
		}
		// Null when the TLS context cannot be built.
		return result;
	}
	
	/**
	 * Create the Trust Managers used by the SSL context.
	 * @return TrustManager array holding the app's X509 Trust Manager.
	 */
	private static TrustManager[] createTrustAllCerts() {
		return new TrustManager[] { createX509TrustManager() };
	}
	
	private static X509TrustManager createX509TrustManager() {
		return new X509TrustManager() {
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}
	
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
					// Only records that it was called and never rejects a client chain.
					CHECK_CLIENT_TRUSTED = true;
				}
	
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					if (CHECK_GOOGLE_CALL) {
						checkServerTrustedByPlatform(chain, authType);
					} else {
						//check cases of null and empty chain
						if (chain == null) {
							throw new CertificateException(CHECK_SERVER_TRUSTED_ERROR + " X509Certificate array is null");
						} else if (chain.length <= 0) {
							throw new CertificateException(CHECK_SERVER_TRUSTED_ERROR + " X509Certificate is empty");
						} else if (authType == null || !authType.contains("RSA")) {
							throw new CertificateException(CHECK_SERVER_TRUSTED_ERROR + " AuthType is not RSA");
						} else {
							//checking in depth certificate
							synchronized (SSLUtilities.class) {
								SERVER_CERTIFICATE_INFO = X509CertificateParser.parseX509Certificate(chain[0]);
								SSLUtilities.checkServerTrusted(chain, authType);
								// The key check is skipped only when platform validation passed
								// and the leaf common name is exactly that one fixed wildcard
								// name.
								if (SERVER_CERTIFICATE_INFO.isUntrustedCertificate
										|| !SERVER_CERTIFICATE_INFO.issuedToCommonName.equals("*.crashlytics.com")) {
									checkPublicKey(chain);
								}
							}
						}
					}
				}
		};
	}
	
	private static void checkServerTrustedByPlatform(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			// A null KeyStore makes the factory use the platform's default trust store; each trust
			// manager it returns must accept, since any rejection throws.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);
			for(javax.net.ssl.TrustManager trustManager: tmf.getTrustManagers()){
				((X509TrustManager)trustManager).checkServerTrusted(chain, authType);
			}
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			throw new CertificateException(e);
		}
	}
	
	/**
	 * A platform rejection marks the certificate untrusted; it is rethrown only when the
	 * allow-untrusted preference is off, and otherwise the handshake goes on to the key check.
	 */
	private static void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			checkServerTrustedByPlatform(chain, authType);
		} catch (Exception e) {
			SERVER_CERTIFICATE_INFO.isUntrustedCertificate = true;
			if(!PREFERENCES.getAllowUntrustedCertificates()){
				throw new CertificateException(e);
			}
		}
	}
	
	private static void checkPublicKey(X509Certificate[] chain) throws CertificateException {
		PUBLIC_KEY = getPublicKeyServerCertificate(chain);
		// With MUST false the result is true without comparing; with MUST true it is true only if
		// the saved hex matches, and otherwise the throw below fires.
		CHECK_SERVER_TRUSTED = !MUST_CHECK_SAVED_PUBLIC_KEYS
				|| isPublicKeyEqualThatDynamicPreferenceValue(CONTEXT, PUBLIC_KEY);
		if(MUST_CHECK_SAVED_PUBLIC_KEYS && !CHECK_SERVER_TRUSTED) {
			throw new CertificateException(CHECK_SERVER_TRUSTED_ERROR + " Incorrect public key");
		}
	}
	
	private static HostnameVerifier sDEFAULT_HOSTNAME_VERIFIER;
	
	private static final String sCRASHLYTICS_NAME = "*.crashlytics.com";
	
	private static HostnameVerifier getX509HostnameVerifier(final Context context) {
		return new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				boolean result = false;
				
				// Checked in order: the forced flag, then the captured default verifier, and only
				// if both fail the fallback checks below.
				if(FORCE_CONNECTION_FOR_ABOUT || (sDEFAULT_HOSTNAME_VERIFIER != null
						&& sDEFAULT_HOSTNAME_VERIFIER.verify(hostname, session))) {
					result = true;
				} else {
					//The hostname must contain every part of the certificate common name around the wildcards
					ServerCertificateInfo certificateInfo = getPeerCertificateInfo(session);
					// The fragment check applies only when diagnostics are loaded, they disallow
					// untrusted certificates and the peer leaf could be parsed; otherwise it goes
					// straight to the saved list.
					if(TEMPORAL_MOBILE_DIAGNOSTIC != null
							&& !TEMPORAL_MOBILE_DIAGNOSTIC.allowUntrustedServerCertificates
							&& certificateInfo != null) {
						// Example: CN "*.example.org" splits into "" and ".example.org";
						// "api.example.org" contains both and passes, and the empty piece matches
						// any host.
						String[] partsCommonName = certificateInfo.issuedToCommonName.split("\\*");
						boolean canContinue = true;
						for(String part: partsCommonName) {
							if(!hostname.contains(part)) {
								canContinue = false;
								break;
							}
						}
						if(!canContinue) {
							return result;
						}
					}
				    
					// Final decision: the host must be in the saved verified-hostnames collection;
					// the result is also kept in the static flag.
					CHECK_HOSTNAME_VERIFIED = DynamicPreference.getVerifiedHostnames(context).contains(hostname);
					result = CHECK_HOSTNAME_VERIFIED;
				}
			    return result;
			}
		};
	}
	
	private static ServerCertificateInfo getPeerCertificateInfo(SSLSession session) {
		try {
			// The leaf is the first peer certificate; any failure yields null, which turns off the
			// fragment check.
			return X509CertificateParser.parseX509Certificate((X509Certificate) session.getPeerCertificates()[0]);
		} catch (Exception e) {
			CommonLog.error(sLOG_TAG, e.toString());
			return null;
		}
	}
	
	private static KeyManager[] getClientCertificates() {
		String clientCertificateAlias = PREFERENCES.getClientCertificateAlias();
		KeyManager[] result = null;
		try {
			result = ClientCertificateRegistrator.registerClientCertificate(CONTEXT,
					clientCertificateAlias);
		} catch(Exception e) {
			CommonLog.error(sLOG_TAG, e.toString());
		}
		return result;
	}
	
	private static String getPublicKeyServerCertificate(X509Certificate[] certificates) {
		String result = null;
		RSAPublicKey publicKey = (RSAPublicKey) certificates[0].getPublicKey();
		if(publicKey != null) {
			// getEncoded gives the whole encoded key; signum 1 keeps the number positive, so the
			// hex has no sign, e.g. bytes 0x30 0x82 become "3082", and leading zero bytes are
			// dropped.
			result = new BigInteger(1 /* positive */, publicKey.getEncoded()).toString(16);
		}
		return result;
	}
	
	private static boolean isPublicKeyEqualThatDynamicPreferenceValue(Context context, String publicKey) {
		// Case-insensitive, so a saved upper-case hex still matches; a null publicKey compares as
		// false.
		return DynamicPreference.getPublicKeyServerCertificate(context).equalsIgnoreCase(publicKey);
	}
}
