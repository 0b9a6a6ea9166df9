package com.zenrivio.android.network;

import java.io.IOException;

/**
 * Wraps a connection: it is opened only while the network meets the constraint (when one is
 * given), and its traffic is logged when logging or usage tracing is on.
 */
final class ProxyHttpsURLConnection extends javax.net.ssl.HttpsURLConnection {
    private final javax.net.ssl.HttpsURLConnection delegate;
    private final ConstraintChecker constraint;
    private final boolean enableLogging;

    ProxyHttpsURLConnection(javax.net.ssl.HttpsURLConnection delegate, ConstraintChecker constraint, boolean enableLogging) {
        super(delegate.getURL());
        this.delegate = delegate;
        this.constraint = constraint;
        this.enableLogging = enableLogging;
    }

    private void checkConstraint() throws IOException {
        if (constraint != null && !constraint.isSatisfied()) {
            throw new IOException("Network constraint not satisfied: " + url);
        }
        if (!connected && (enableLogging || NetworkUsageTracer.isEnabled())) {
            NetworkUsageTracer.logRequest(url, 0);
        }
        connected = true;
    }

    @Override
    public void connect() throws java.io.IOException {
        checkConstraint();
        delegate.connect();
    }

    @Override
    public void disconnect() {
        delegate.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public java.io.InputStream getInputStream() throws java.io.IOException {
        checkConstraint();
        return delegate.getInputStream();
    }

    @Override
    public java.io.OutputStream getOutputStream() throws java.io.IOException {
        checkConstraint();
        return delegate.getOutputStream();
    }

    @Override
    public java.io.InputStream getErrorStream() {
        return delegate.getErrorStream();
    }

    @Override
    public int getResponseCode() throws java.io.IOException {
        checkConstraint();
        int code = delegate.getResponseCode();
        if (enableLogging || NetworkUsageTracer.isEnabled()) {
            NetworkUsageTracer.logResponseCode(url, delegate.getContentLength(), code);
        }
        return code;
    }

    @Override
    public String getResponseMessage() throws java.io.IOException {
        checkConstraint();
        return delegate.getResponseMessage();
    }

    @Override
    public void setRequestMethod(String method) throws java.net.ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        delegate.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    @Override
    public java.util.Map<String, java.util.List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public String getHeaderField(String name) {
        return delegate.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return delegate.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return delegate.getHeaderFieldKey(n);
    }

    @Override
    public java.util.Map<String, java.util.List<String>> getHeaderFields() {
        return delegate.getHeaderFields();
    }

    @Override
    public int getContentLength() {
        return delegate.getContentLength();
    }

    @Override
    public String getContentType() {
        return delegate.getContentType();
    }

    @Override
    public String getContentEncoding() {
        return delegate.getContentEncoding();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        delegate.setDoOutput(doOutput);
    }

    @Override
    public void setDoInput(boolean doInput) {
        delegate.setDoInput(doInput);
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        delegate.setUseCaches(useCaches);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        delegate.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        delegate.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public void setInstanceFollowRedirects(boolean follow) {
        delegate.setInstanceFollowRedirects(follow);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public java.net.URL getURL() {
        return delegate.getURL();
    }

    @Override
    public String getCipherSuite() {
        return delegate.getCipherSuite();
    }

    @Override
    public java.security.cert.Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    @Override
    public java.security.cert.Certificate[] getServerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException {
        return delegate.getServerCertificates();
    }

    @Override
    public void setHostnameVerifier(javax.net.ssl.HostnameVerifier verifier) {
        delegate.setHostnameVerifier(verifier);
    }

    @Override
    public void setSSLSocketFactory(javax.net.ssl.SSLSocketFactory factory) {
        delegate.setSSLSocketFactory(factory);
    }
}
