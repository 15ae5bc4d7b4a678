/*
 * Turns a KeyChain alias into the KeyManager array used for TLS client authentication. The
 * certificate chain and private key for the alias are loaded once, up front, and wrapped in a key
 * manager that offers that alias for every client request. The stub base class answers server-side
 * and alias-listing queries with null, and KeyChain failures are rethrown as CertificateException.
 */
package com.pelbefen.security;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509ExtendedKeyManager;

public class ClientCertificateRegistrator {

	/**
	 * An empty alias yields null instead of an array, and a null alias throws
	 * NullPointerException. Being synchronized, concurrent callers perform their KeyChain lookups
	 * one at a time.
	 */
	public static synchronized KeyManager[] registerClientCertificate(Context context, String alias) throws CertificateException {		
		return !alias.isEmpty() ? new KeyManager[] { KeyChainKeyManager.getKeyChainManagerFromAlias(context, alias) } : null;
	}
  	
	/**
	 * The private constructor limits subclasses to the enclosing class, and the final overrides
	 * keep every subclass client-only.
	 */
	abstract static class StubKeyManager extends X509ExtendedKeyManager {
		private StubKeyManager() {
		}

		@Override
		public final String chooseServerAlias(String alg, Principal[] principals, Socket socket) {
			return null; // always null, not acting as a server
		}

		@Override
		public final String[] getClientAliases(String alg, Principal[] principals) {
			return null;
		}

		@Override
		public final String[] getServerAliases(String alg, Principal[] principals) {
			return null;
		}

		@Override
		public abstract String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket);

		@Override
		public abstract X509Certificate[] getCertificateChain(String alias);

		@Override
		public abstract PrivateKey getPrivateKey(String alias);
	}	
	
	public static class KeyChainKeyManager extends StubKeyManager {

		private final String mClientAlias;
		private final X509Certificate[] mCertificateChain;
		private final PrivateKey mPrivateKey;
		

		/**
		 * Both KeyChain calls block and must not run on the main thread. A null chain or key,
		 * which KeyChain returns for an unknown or unauthorised alias, is also turned into a
		 * CertificateException.
		 */
		public static KeyChainKeyManager getKeyChainManagerFromAlias(Context context, String clientAlias) throws CertificateException {
			X509Certificate[] certificateChain;
			try {
				certificateChain = KeyChain.getCertificateChain(context, clientAlias);
			} catch (KeyChainException e) {
				throw new CertificateException(e);
			} catch (InterruptedException e) {
				throw new CertificateException(e);
			} catch (Exception e) {
				throw new CertificateException(e);
			}    
			PrivateKey privateKey;
			try {
				privateKey = KeyChain.getPrivateKey(context, clientAlias);
			} catch (KeyChainException e) {
				throw new CertificateException(e);
			} catch (InterruptedException e) {
				throw new CertificateException(e);
			} catch (IllegalStateException e) {
				throw new CertificateException(e);
			} catch (Exception e) {
				throw new CertificateException(e);
			}
			if (certificateChain == null || privateKey == null) {
				throw new CertificateException("Can't access certificate from keystore");
			}
			return new KeyChainKeyManager(clientAlias, certificateChain, privateKey);
		}

		private KeyChainKeyManager(String clientAlias, X509Certificate[] certificateChain, PrivateKey privateKey) {
			this.mClientAlias = clientAlias;
			this.mCertificateChain = certificateChain;
			this.mPrivateKey = privateKey;
		}

		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			return mClientAlias;
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			return mCertificateChain;
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			return mPrivateKey;
		}
	}	
}
