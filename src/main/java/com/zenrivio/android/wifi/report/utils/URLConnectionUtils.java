/*
 * Creates HTTP connections with 20-second connect and read timeouts, redirect following, and a TLS
 * socket factory taken from a freshly initialised SSLContext. Both openConnection overloads pass
 * through configureConnection, which calls enableTls as its last step. On API levels 16 through
 * 20, enableTls wraps that factory in Tls12SocketFactory, so each SSL socket it creates has all of
 * its supported protocols enabled. Configuration errors are only logged, so callers still receive
 * the connection when a setup step fails.
 */
package com.zenrivio.android.wifi.report.utils;

import android.content.Context;
import android.os.Build;

import com.zenrivio.android.diagnostics.Log2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class URLConnectionUtils {

	public static HttpURLConnection openConnection(Context context, String spec)
			throws IOException {
		// A malformed spec throws MalformedURLException, which is an IOException and reaches the
		// caller.
		URL url = new URL(spec);
		return openConnection(context, url);
	}

	public static HttpURLConnection openConnection(Context context, URL url)
			throws IOException {
		// The cast requires an http or https URL; any other scheme yields a different
		// URLConnection and throws ClassCastException. No network I/O happens here; the connection
		// is only configured before the caller connects.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		configureConnection(context, connection);
		return connection;
	}

	public static final void configureConnection(Context context,
			HttpURLConnection connection) {
		try {
			// 20 * 1000 = 20000 ms, so each timeout is 20 seconds.
			connection.setConnectTimeout(20 * 1000);
			connection.setReadTimeout(20 * 1000);
			connection.setInstanceFollowRedirects(true);
			// Called last, so a failure in an earlier setter skips the TLS setup; the catch only
			// logs it, and the connection is returned as configured up to that point.
			enableTls(connection);
		} catch (Exception e) {
			Log2.debug("URLConnectionUtils", "", e);
		}
	}

	public static void enableTls(HttpURLConnection connection) {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// Null arguments make JSSE use the default key managers, trust managers and random
			// source.
			sc.init(null, null, null);
			SSLSocketFactory factory;
			// For API 16 to 20 the wrapper is used; for any other level the plain context factory
			// is applied.
			if (isTls12Needed()) {
				Log2.debug("URLConnectionUtils",
						"Enable TLS 1.2 on Jelly Bean devices");
				factory = new Tls12SocketFactory(sc.getSocketFactory());
			} else {
				factory = sc.getSocketFactory();
			}
			// For a plain HTTP connection the factory is built but never applied, so the call
			// changes nothing.
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(factory);
			}
		} catch (Exception e) {
			Log2.debug("URLConnectionUtils", "", e);
		}
	}

	/**
	 * JELLY_BEAN is 16 and LOLLIPOP is 21, so this is true only for SDK 16 to 20 inclusive; for
	 * example, 19 gives true and 21 gives false.
	 */
	public static boolean isTls12Needed() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Wraps a socket factory and enables every protocol the created sockets
	 * support.
	 */
	public static final class Tls12SocketFactory extends SSLSocketFactory {

		/**
		 * Every factory call is forwarded here; the wrapper changes only the enabled protocols on
		 * the returned socket.
		 */
		private final SSLSocketFactory delegate;

		public Tls12SocketFactory(SSLSocketFactory delegate) {
			this.delegate = delegate;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return delegate.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return delegate.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(Socket s, String host, int port,
				boolean autoClose) throws IOException {
			Socket socket = delegate.createSocket(s, host, port, autoClose);
			// Only SSLSocket results are changed; any other Socket is returned untouched. The same
			// step repeats in each createSocket overload below.
			if (socket instanceof SSLSocket) {
				((SSLSocket) socket).setEnabledProtocols(((SSLSocket) socket)
						.getSupportedProtocols());
			}
			return socket;
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			Socket socket = delegate.createSocket(host, port);
			if (socket instanceof SSLSocket) {
				((SSLSocket) socket).setEnabledProtocols(((SSLSocket) socket)
						.getSupportedProtocols());
			}
			return socket;
		}

		@Override
		public Socket createSocket(String host, int port,
				InetAddress localHost, int localPort) throws IOException {
			Socket socket = delegate.createSocket(host, port, localHost,
					localPort);
			if (socket instanceof SSLSocket) {
				((SSLSocket) socket).setEnabledProtocols(((SSLSocket) socket)
						.getSupportedProtocols());
			}
			return socket;
		}

		@Override
		public Socket createSocket(InetAddress host, int port)
				throws IOException {
			Socket socket = delegate.createSocket(host, port);
			if (socket instanceof SSLSocket) {
				((SSLSocket) socket).setEnabledProtocols(((SSLSocket) socket)
						.getSupportedProtocols());
			}
			return socket;
		}

		@Override
		public Socket createSocket(InetAddress address, int port,
				InetAddress localAddress, int localPort) throws IOException {
			Socket socket = delegate.createSocket(address, port, localAddress,
					localPort);
			if (socket instanceof SSLSocket) {
				((SSLSocket) socket).setEnabledProtocols(((SSLSocket) socket)
						.getSupportedProtocols());
			}
			return socket;
		}

	}
}
