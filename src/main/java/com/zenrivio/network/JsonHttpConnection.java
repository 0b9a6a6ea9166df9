/*
 * Builds a JSON request over HttpURLConnection from a URL, method, authorization value and
 * timeout, then sends a body and reads the reply as text. Calls must run in order: openConnection
 * sets every header and option, writeBody gets the output stream and sends the UTF-8 body, and
 * readResponse drains the input stream. Headers can't be added after writeBody, because getting
 * the output stream connects.
 */
package com.zenrivio.network;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonHttpConnection {

	private String url;
	private String method;
	private String authorization;
	private int timeoutMillis;

	public JsonHttpConnection(String url, int timeoutMillis, String method,
			String authorization) {
		this.url = url;
		this.timeoutMillis = timeoutMillis;
		this.method = method;
		this.authorization = authorization;
	}

	public String readResponse(HttpURLConnection urlConnection)
			throws IOException {
		// Lines are rejoined with CRLF whatever their original terminator, so a reply "a\nb"
		// becomes "a\r\nb\r\n". Bytes are decoded with the platform default charset.
		StringBuffer response = new StringBuffer();
		InputStream httpResponse = urlConnection.getInputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				httpResponse));

		String inputLine = null;
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine + "\r\n");
		}
		httpResponse.close();

		return response.toString();
	}

	public HttpURLConnection openConnection() throws IOException {
		URL url = new URL(this.url);
		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		urlConnection.setDoOutput(true);
		if (authorization != null) {
			urlConnection.setRequestProperty("Authorization", authorization);
		}

		// Zero leaves the connect and read timeouts at their defaults; any other value sets both
		// to the same number of milliseconds.
		if (timeoutMillis != 0) {
			urlConnection.setConnectTimeout(timeoutMillis);
			urlConnection.setReadTimeout(timeoutMillis);
		}

		if (method != null) {
			urlConnection.setRequestMethod(method);
		}
		urlConnection.setRequestProperty("Accept", "application/json");
		urlConnection.setRequestProperty("Content-Type", "application/json");

		return urlConnection;
	}

	public void writeBody(HttpURLConnection urlConnection, String body)
			throws IOException {
		OutputStream outputStream = new BufferedOutputStream(
				urlConnection.getOutputStream());
		outputStream.write(body.toString().getBytes("UTF-8"));
		outputStream.flush();
	}

	public static class Builder {
		private String url;

		public void setUrl(String url) {
			this.url = url;
		}

		/**
		 * Produces a POST connection with timeout 0, so no timeouts are set.
		 */
		public JsonHttpConnection build() {
			return new JsonHttpConnection(this.url, 0, "POST", "");
		}
	}
}
