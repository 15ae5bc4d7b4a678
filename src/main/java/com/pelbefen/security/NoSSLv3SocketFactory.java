/*
 * Wraps a delegate factory and changes nothing but the enabled protocols: every createSocket
 * overload forwards its arguments to the delegate unchanged and passes the new socket through
 * removeSSLv3 before returning it, while the cipher suite queries are answered by the delegate as
 * they are. The delegate is the only state, fixed at construction.
 */
package com.pelbefen.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that delegates to another factory and removes SSLv3 from the enabled
 * protocols of every socket it creates, so that connections never fall back to SSLv3.
 */
public class NoSSLv3SocketFactory extends SSLSocketFactory {
	/**
	 * Compared with equalsIgnoreCase, so a protocol reported as "sslv3" is dropped too.
	 */
	private static final String sSSL_V3 = "SSLv3";

	private final SSLSocketFactory mDelegate;

	public NoSSLv3SocketFactory(SSLSocketFactory delegate) {
		mDelegate = delegate;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return mDelegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return mDelegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// The socket is filtered before it is connected, so its later handshake already uses the
		// reduced protocol list.
		return removeSSLv3(mDelegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return removeSSLv3(mDelegate.createSocket(socket, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return removeSSLv3(mDelegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return removeSSLv3(mDelegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return removeSSLv3(mDelegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return removeSSLv3(mDelegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Drops SSLv3 from the enabled protocols of an SSL socket. Other sockets are returned as they
	 * are.
	 */
	private static Socket removeSSLv3(Socket socket) {
		// Sockets that are not SSLSocket instances have no protocol list to change and are
		// returned as they are.
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			List<String> protocols = new ArrayList<String>();
			// Keeps the original order: enabled {"SSLv3", "TLSv1", "TLSv1.2"} becomes {"TLSv1",
			// "TLSv1.2"}.
			for (String protocol : sslSocket.getEnabledProtocols()) {
				if (!sSSL_V3.equalsIgnoreCase(protocol)) {
					protocols.add(protocol);
				}
			}
			sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
		}
		return socket;
	}
}
