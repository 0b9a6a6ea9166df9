/*
 * Wraps a caller's ResponseHandler so the response size and status are logged before the caller's
 * handler sees the response, then returns whatever that handler returns. Each instance is built
 * with either a URI or a host, and handleResponse logs against whichever one is set. Logging runs
 * first, while the entity is still untouched, and only when network usage tracing is enabled.
 */
package com.zenrivio.network;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkUsageTracer;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;

/**
 * Wrapper around a ResponseHandler used by CommonHttpClient. Logs the incoming response if network usage tracing is
 * enabled.
 */
final class ResponseHandlerProxy<T> implements ResponseHandler<T> {

	private static final String LOG_TAG = "ResponseHandlerProxy";

	/**
	 * The constructor used sets one of uri and host and leaves the other null.
	 */
	private final ResponseHandler<T> delegate;
	private final URI uri;
	private final HttpHost host;

	public ResponseHandlerProxy(ResponseHandler<T> delegate, URI uri) {
		this.delegate = delegate;
		this.uri = uri;
		host = null;
	}

	public ResponseHandlerProxy(ResponseHandler<T> delegate, HttpHost host) {
		this.delegate = delegate;
		uri = null;
		this.host = host;
	}

	protected static void logResponse(URI uri, HttpResponse response) {
		if (NetworkUsageTracer.isEnabled()) {
			HttpEntity entity = response.getEntity();
			// No entity logs 0 bytes and a missing status line prints null; a 512-byte reply with
			// status 200 logs "Response[apache]: (512, 200) from (<uri>)."
			long bytes = (entity != null) ? entity.getContentLength() : 0;
			StatusLine statusLine = response.getStatusLine();
			Log2.info(LOG_TAG, "Response[apache]: " + '(' + bytes + ',' + ' '
					+ ((statusLine != null) ? statusLine.getStatusCode()
							: statusLine) + ')' + " from " + '('
					+ uri.toASCIIString() + ')' + '.');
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

	@Override
	public T handleResponse(HttpResponse response) throws IOException {

		// A null uri means the host constructor was used, so the host form is logged instead.
		if (uri != null) {
			logResponse(uri, response);
		} else {
			logResponse(host, response);
		}
		return delegate.handleResponse(response);
	}
}
