package com.zenrivio.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zenrivio.android.diagnostics.LeakTracer;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.android.network.NetworkUsageTracer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;

import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Provides common Apache HTTP client with default network settings - proxy configuration, timeouts for connections.
 * <p>
 * All requests made through this client are logged when network usage tracing is enabled.
 */
@SuppressWarnings("deprecation")
public class CommonHttpClient implements HttpClient {

	private static final String LOG_TAG = "CommonHttpClient";

	protected final DefaultHttpClient client;
	protected final Context context;
	protected final NetworkManager.Constraint constraint;

	/**
	 * Creates instance of the client with default network manager constraints.
	 * 
	 * @param context
	 *            Desired context.
	 * 
	 * @throws NullPointerException
	 *             if context is <code>null</code>.
	 */
	public CommonHttpClient(Context context) {
		this(context, NetworkManager.Constraint.Any);
	}

	/**
	 * Creates instance of the client with specified network constraints.
	 * 
	 * @param context
	 *            Desired context.
	 * 
	 * @throws NullPointerException
	 *             if context is <code>null</code>.
	 */
	public CommonHttpClient(Context context, NetworkManager.Constraint constraint) {
		// Keeps only the application context, so this long-lived client does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
		this.constraint = constraint;
		client = new DefaultHttpClient();
		// Runs before any subclass constructor body, so an override must not rely on subclass
		// fields being set yet.
		initialize();
		LeakTracer.track(this, "CommonHttpClient");
	}

	/**
	 * Content length is 0 when there is no entity, and can be negative when the entity reports an
	 * unknown length.
	 */
	protected static void logRequest(URI uri, HttpRequest request) {
		if (NetworkUsageTracer.isEnabled()) {
			long bytes = 0;
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntity entity = ((HttpEntityEnclosingRequest) request)
						.getEntity();
				if (entity != null)
					bytes = entity.getContentLength();
			}
			Log2.info(LOG_TAG, "Request[apache]: " + '(' + bytes + ')'
					+ " to (" + uri.toASCIIString() + ").");
		}
	}

	/**
	 * Prints "null" in place of the status code when the response has no status line.
	 */
	protected static void logResponse(URI uri, HttpResponse response) {
		if (NetworkUsageTracer.isEnabled()) {
			HttpEntity entity = response.getEntity();
			long bytes = (entity != null) ? entity.getContentLength() : 0;
			StatusLine statusLine = response.getStatusLine();
			Log2.info(LOG_TAG, "Response[apache]: " + '(' + bytes + ',' + ' '
					+ ((statusLine != null) ? statusLine.getStatusCode()
							: statusLine) + ')' + " from " + '('
					+ uri.toASCIIString() + ')' + '.');
		}
	}

	/**
	 * Logs only the host URI (scheme, host, port), not the request path.
	 */
	protected static void logRequest(HttpHost host, HttpRequest request) {
		if (NetworkUsageTracer.isEnabled()) {
			long bytes = 0;
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntity entity = ((HttpEntityEnclosingRequest) request)
						.getEntity();
				if (entity != null)
					bytes = entity.getContentLength();
			}
			Log2.info(LOG_TAG, "Request[apache]: " + '(' + bytes + ')'
					+ " to (" + host.toURI() + ").");
		}
	}

	protected static void logResponse(HttpHost host, HttpResponse response) {
		if (NetworkUsageTracer.isEnabled()) {
			HttpEntity entity = response.getEntity();
			long bytes = (entity != null) ? entity.getContentLength() : 0;
			StatusLine statusLine = response.getStatusLine();
			Log2.info(LOG_TAG, "Response[apache]: " + '(' + bytes + ',' + ' '
					+ ((statusLine != null) ? statusLine.getStatusCode()
							: statusLine) + ')' + " from " + '(' + host.toURI()
					+ ')' + '.');
		}
	}

	/**
	 * Override to perform custom initialization.
	 * <p>
	 * This method is called from the class constructor.
	 */
	protected void initialize() {
		// Any failure here is logged and swallowed, so the client stays usable with whatever
		// settings were applied before the failure.
		try {
			StorageManagerDelegate sm = new StorageManagerDelegate(context);
			EditableStorage storage = (EditableStorage) sm
					.getStorage("global.network");

			String proxyHost = storage.getString("proxy_host", null);
			// The proxy is set only when a host is stored; a missing port is passed as 0.
			if (!TextUtils.isEmpty(proxyHost)) {
				setProxy(proxyHost, storage.getInt2("proxy_port", 0),
						storage.getString("proxy_user", null),
						storage.getString("proxy_pwd", null));
			}

			// A missing value reads as -1, and the check below skips zero or negative values, so
			// the library default stays in place.
			int t = storage.getInt2("conn_timeout", -1);
			if (t > 0)
				setConnectionTimeout(t);

			t = storage.getInt2("so_timeout", -1);
			if (t > 0)
				setSocketTimeout(t);

			// Only on API 16 through 20, the https scheme is wrapped so that each SSL socket
			// enables every protocol it supports.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
					&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				ClientConnectionManager ccm = getConnectionManager();
				SchemeRegistry reg = ccm.getSchemeRegistry();
				Scheme https = reg.get("https");

				Scheme npHttps = new Scheme("https",
						new TlsEnablingSocketFactory(
								(LayeredSocketFactory) https.getSocketFactory()),
						443);
				// Registering under the same name "https" replaces the scheme read above for this
				// client's connection manager.
				reg.register(npHttps);
			}
		} catch (Exception e) {
			Log2.warn(LOG_TAG, "onInitialize()", e);
		}
	}

	/**
	 * Value is in milliseconds.
	 */
	public void setConnectionTimeout(int timeoutMillis) {
		client.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutMillis);
	}

	/**
	 * Credentials are added only when both username and password are non-empty, and they apply
	 * only to this proxy's host and port.
	 */
	public void setProxy(String host, int port, String username, String password) {
		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
				new HttpHost(host, port));
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			AuthScope scope = new AuthScope(host, port);
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
					username, password);
			client.getCredentialsProvider().setCredentials(scope, credentials);
		}
	}

	/**
	 * Value is in milliseconds.
	 */
	public void setSocketTimeout(int timeoutMillis) {
		client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
				timeoutMillis);
	}

	/**
	 * Checked once per execute() call, so it reflects the network state at the moment of the call.
	 */
	protected boolean isNetworkAvailable() {
		NetworkManagerDelegate networkManager = new NetworkManagerDelegate(context);
		return networkManager.isActiveNetworkSatisfied(constraint);
	}

	/**
	 * <p>
	 * Throws a {@link ConnectException} if currently available network does not satisfy required
	 * {@link NetworkManager.Constraint} provided through
	 * {@link #CommonHttpClient(Context, NetworkManager.Constraint)}-constructor.
	 */
	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException {
		// ConnectException is an IOException, so callers see it through the declared throws clause
		// before any request is sent.
		if (!isNetworkAvailable())
			throw new ConnectException("Network is unavailable.");
		// Only the response is logged on the handler paths, and only when tracing is on at call
		// time.
		if (NetworkUsageTracer.isEnabled())
			responseHandler = new ResponseHandlerProxy<T>((ResponseHandler<T>) responseHandler,
					target);
		return client.execute(target, request, responseHandler);
	}

	/**
	 * <p>
	 * Throws a {@link ConnectException} if currently available network does not satisfy required
	 * {@link NetworkManager.Constraint} provided through
	 * {@link #CommonHttpClient(Context, NetworkManager.Constraint)}-constructor.
	 */
	@Override
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException {
		if (!isNetworkAvailable())
			throw new ConnectException("Network is unavailable.");
		if (NetworkUsageTracer.isEnabled())
			responseHandler = new ResponseHandlerProxy<T>((ResponseHandler<T>) responseHandler,
					target);
		return client.execute(target, request, responseHandler, context);
	}

	/**
	 * <p>
	 * Throws a {@link ConnectException} if currently available network does not satisfy required
	 * {@link NetworkManager.Constraint} provided through
	 * {@link #CommonHttpClient(Context, NetworkManager.Constraint)}-constructor.
	 */
	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException {
		if (!isNetworkAvailable())
			throw new ConnectException("Network is unavailable.");
		if (NetworkUsageTracer.isEnabled())
			responseHandler = new ResponseHandlerProxy<T>((ResponseHandler<T>) responseHandler,
					request.getURI());
		return client.execute(request, responseHandler);
	}

	/**
	 * <p>
	 * Throws a {@link ConnectException} if currently available network does not satisfy required
	 * {@link NetworkManager.Constraint} provided through
	 * {@link #CommonHttpClient(Context, NetworkManager.Constraint)}-constructor.
	 */
	@Override
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException {
		if (!isNetworkAvailable())
			throw new ConnectException("Network is unavailable.");
		if (NetworkUsageTracer.isEnabled())
			responseHandler = new ResponseHandlerProxy<T>((ResponseHandler<T>) responseHandler,
					request.getURI());
		return client.execute(request, responseHandler, context);
	}

	/**
	 * <p>
	 * Throws a {@link ConnectException} if currently available network does not satisfy required
	 * {@link NetworkManager.Constraint} provided through
	 * {@link #CommonHttpClient(Context, NetworkManager.Constraint)}-constructor.
	 * <p>
	 * Returns a {@link HttpResponse}.
	 */
	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
		if (!isNetworkAvailable())
			throw new ConnectException("Network is unavailable.");
		// The request is logged before it is sent; if execute throws, no response line is logged.
		logRequest(target, request);
		HttpResponse response = client.execute(target, request);
		logResponse(target, response);
		return response;
	}

	/**
	 * <p>
	 * Throws a {@link ConnectException} if currently available network does not satisfy required
	 * {@link NetworkManager.Constraint} provided through
	 * {@link #CommonHttpClient(Context, NetworkManager.Constraint)}-constructor.
	 * <p>
	 * Returns a {@link HttpResponse}.
	 */
	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException {
		if (!isNetworkAvailable())
			throw new ConnectException("Network is unavailable.");
		logRequest(target, request);
		HttpResponse response = client.execute(target, request, context);
		logResponse(target, response);
		return response;
	}

	/**
	 * <p>
	 * Throws a {@link ConnectException} if currently available network does not satisfy required
	 * {@link NetworkManager.Constraint} provided through
	 * {@link #CommonHttpClient(Context, NetworkManager.Constraint)}-constructor.
	 * <p>
	 * Returns a {@link HttpResponse}.
	 */
	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		if (!isNetworkAvailable())
			throw new ConnectException("Network is unavailable.");
		logRequest(request.getURI(), request);
		HttpResponse response = client.execute(request);
		logResponse(request.getURI(), response);
		return response;
	}

	/**
	 * <p>
	 * Throws a {@link ConnectException} if currently available network does not satisfy required
	 * {@link NetworkManager.Constraint} provided through
	 * {@link #CommonHttpClient(Context, NetworkManager.Constraint)}-constructor.
	 * <p>
	 * Returns a {@link HttpResponse}.
	 */
	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		if (!isNetworkAvailable())
			throw new ConnectException("Network is unavailable.");
		logRequest(request.getURI(), request);
		HttpResponse response = client.execute(request, context);
		logResponse(request.getURI(), response);
		return response;
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return client.getConnectionManager();
	}

	@Override
	public HttpParams getParams() {
		// Returns the wrapped client's own params, so changes made by callers affect every later
		// request.
		HttpParams params = client.getParams();
		return params;
	}

	/**
	 * 
	 * Enables all supported protocols on created SSL sockets. Used on Android versions 4.1 through 4.4 when using
	 * HttpClient.
	 *
	 */
	private final static class TlsEnablingSocketFactory implements
			LayeredSocketFactory {

		private final LayeredSocketFactory delegate;

		public TlsEnablingSocketFactory(LayeredSocketFactory delegate) {
			this.delegate = delegate;
		}

		@Override
		public Socket connectSocket(final Socket sock, final String host,
				final int port, final InetAddress localAddress,
				final int localPort, final HttpParams params)
				throws IOException {
			return delegate.connectSocket(sock, host, port, localAddress,
					localPort, params);
		}

		@Override
		public Socket createSocket() throws IOException {
			Socket socket = delegate.createSocket();

			// Non-SSL sockets from the delegate are returned unchanged.
			if (socket instanceof SSLSocket) {
				String[] protocols = ((SSLSocket) socket)
						.getSupportedProtocols();
				((SSLSocket) socket).setEnabledProtocols(protocols);
			}

			return socket;
		}

		@Override
		public Socket createSocket(final Socket socket, final String host,
				final int port, final boolean autoClose) throws IOException {
			// Covers sockets layered over an existing connection, such as a tunnel through a
			// proxy, which the no-argument createSocket never sees.
			Socket newSocket = delegate.createSocket(socket, host, port,
					autoClose);

			if (newSocket instanceof SSLSocket) {
				String[] protocols = ((SSLSocket) newSocket)
						.getSupportedProtocols();
				((SSLSocket) newSocket).setEnabledProtocols(protocols);
			}

			return newSocket;
		}

		@Override
		public boolean isSecure(final Socket socket)
				throws IllegalArgumentException {
			return delegate.isSecure(socket);
		}

	}
}
