/*
 * Checks whether the connected Wi-Fi network serves a known page over plain HTTP (SSL strip) or
 * over HTTPS with a certificate lacking a valid signature (SSL split). scan checks that the
 * credentials match the current connection, then runs evaluate on TaskExecutor and reports the
 * outcome to the listener. evaluate returns a cached LocalHistoryDb verdict for the BSSID if one
 * exists; otherwise it fetches the configured URL through fetchWithRetry, fetchWithRedirects and
 * fetchPage, accepting every certificate. A page containing the configured token then goes to
 * checkFingerprint for HTTPS or yields SslStripRisk for HTTP, and the verdict is stored in the
 * history DB.
 */
package com.zenrivio.android.wifi.impl.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.security.PayloadLoader;
import com.zenrivio.android.wifi.config.WifiSettings;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.credential.TokenCredentials;
import com.zenrivio.android.wifi.impl.Utils.LocalHistoryDb;
import com.zenrivio.android.wifi.impl.Utils.WifiUtils;
import com.zenrivio.android.wifi.impl.result.BaseRisk;
import com.zenrivio.android.wifi.impl.result.SslSplitRisk;
import com.zenrivio.android.wifi.impl.result.SslStripRisk;
import com.zenrivio.android.wifi.result.WifiRisk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SslStripScanner implements WifiScanner {
    private static final String TAG = "SSLStripScanner";
    // stop reading a page after this many characters
    private static final int OVER_SIZE_THRESHOLD = 1 << 21;
    // detection types stored in the local history
    private static final int DETECTION_NONE = 0;
    private static final int DETECTION_SSL_STRIP = 1;
    private static final int DETECTION_SSL_SPLIT = 2;
    /**
     * Application context taken in the constructor, used for settings, history DB and connection
     * lookups.
     */
    private Context appContext;
    /**
     * May be null; every callback below checks it first.
     */
    private ScanListener listener;

    /**
     * Installed on HTTPS connections by useTrustAllSsl so a host name mismatch does not abort the
     * request; the served certificate is judged afterwards in checkFingerprint.
     */
    HostnameVerifier allowAllHostnames = new HostnameVerifier() {
        @Override
        @SuppressLint("BadHostnameVerifier")
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    // accepts any server certificate and remembers it, so that its fingerprint can be checked afterwards
    X509TrustManager trustAllManager = new X509TrustManager() {

        // Last chain passed to checkServerTrusted, shared by every connection this scanner opens;
        // getAcceptedIssuers returns null until a handshake has run.
        private X509Certificate[] accepted;

        @SuppressLint("TrustAllX509TrustManager")
        @Override
        public void checkClientTrusted(X509Certificate[] xcs, String string) {
        }

        // Throws nothing, so any server chain completes the handshake.
        @Override
        public void checkServerTrusted(X509Certificate[] xcs, String string) {
            accepted = xcs;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return accepted;
        }
    };

    /**
     * Text the fetched page must contain before evaluate treats it as coming from the detection
     * server.
     */
    private String getToken(Context context) {
        return WifiSettings.getInstance(context).getSslStripToken();
    }

    private String getServerUrl(Context context) {
        return WifiSettings.getInstance(context).getSslStripUrl();
    }

    /**
     * Outcome of one fetch: location holds the Location header that fetchWithRedirects follows,
     * and connection is kept so evaluate can tell HTTP from HTTPS and checkFingerprint can query
     * its server certificates, although fetchPage has already called disconnect on it.
     */
    public static class HttpResult {
        public String content;
        public String location;
        public HttpURLConnection connection;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("content = ").append(content).append("\n");
            sb.append("location = ").append(location).append("\n");
            sb.append("connection = ").append(connection).append("\n");
            return sb.toString();
        }
    }


    public SslStripScanner(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * evaluate passes ttl in milliseconds; a null return makes evaluate run the network check.
     */
    public LocalHistoryDb.HistoryRecord getCachedResult(String bssid, long ttl) {
        return LocalHistoryDb.getInstance(appContext).findRecord(bssid, ttl);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * True above 2^21 = 2,097,152 characters; fetchPage counts line text only, without newlines,
     * so three 1,000,000-character lines give 1,000,000, 2,000,000, then 3,000,000, which stops
     * reading after the third line is kept.
     */
    protected boolean isOversized(int contentLength) {
        return contentLength > OVER_SIZE_THRESHOLD;
    }

    /**
     * Called both before and after the fetch, so a change of access point during the check
     * discards its result.
     */
    public boolean isEligibleBssid(BasicCredentials credentials) {
        return WifiUtils.isBssidConnected(appContext, credentials);
    }

    /**
     * Matches by SSID only; evaluate also compares the token with the current connection.
     */
    public boolean isEligibleRoute(TokenCredentials credentials) {
        return WifiUtils.isSsidConnected(appContext, credentials);
    }

    /**
     * Only HTTPS connections are changed: each gets a new TLS context built on trustAllManager, so
     * the handshake succeeds whatever certificate is served, while plain HTTP connections stay
     * untouched and later show up as SslStripRisk.
     */
    private void useTrustAllSsl(HttpURLConnection con) throws KeyManagementException, NoSuchAlgorithmException {
        if (con instanceof HttpsURLConnection) {
            HttpsURLConnection httpsCon = (HttpsURLConnection) con;
            httpsCon.setHostnameVerifier(allowAllHostnames);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = new TrustManager[]{trustAllManager};
            sslContext.init(null, trustManagers, new SecureRandom());
            httpsCon.setSSLSocketFactory(sslContext.getSocketFactory());
        }
    }

    /**
     * Fetches the url following redirects, trying a second time if the first attempt fails.
     */
    HttpResult fetchWithRetry(Context context, String urlStr, int connectionTimeout, int readTimeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpResult httpResult = null;
        //retry
        int actionCount = 0;
        // At most two attempts: the first failure is swallowed and the second rethrown; a null
        // result, as with a null URL, also leads to the second attempt.
        while (actionCount < 2 && httpResult == null) {
            try {
                actionCount++;
                // A limit of 5 allows the first fetch plus four redirects.
                httpResult = fetchWithRedirects(context, urlStr, connectionTimeout, readTimeout, 5);

            } catch (Exception e) {
                if (actionCount < 2) {
                    //do nothing
                } else {
                    throw e;
                }
            }
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "actionCount is " + actionCount);
                Log2.debug(TAG, "httpResult  is " + httpResult);
            }
        }
        return httpResult;
    }

    /**
     * Fetches the url, following at most count locations.
     */
    HttpResult fetchWithRedirects(Context context, String urlStr, int connectionTimeout, int readTimeout, int count) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpResult httpResult = null;
        // With count above 1 each hop recurses with count 1, i.e. a single fetchPage; the loop
        // stops when a page has no Location or count pages have been fetched, and returns the last
        // page, which may still carry a Location. For A redirecting to B, then C without a header,
        // three fetches return C's result. Zero or negative count returns null.
        if (count > 1) {
            String currUrl = urlStr;
            for (int xi = 0; currUrl != null && xi < count; xi++) {
                httpResult = fetchWithRedirects(context, currUrl, connectionTimeout, readTimeout, 1);
                currUrl = httpResult != null ? httpResult.location : null;
            }
        } else if (count == 1) {
            httpResult = fetchPage(context, urlStr, connectionTimeout, readTimeout);
        }
        return httpResult;
    }


    /**
     * Fetches a single page without following redirects.
     */
    HttpResult fetchPage(Context context, String urlStr, int connectionTimeout, int readTimeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        InputStream is = null;
        HttpURLConnection con = null;
        Log2.debug(TAG, "verifyCertificate");
        try {

            // Trust settings must be applied before connect, so this order is needed.
            con = openConnection(urlStr);
            useTrustAllSsl(con);
            HttpResult httpResult = new HttpResult();
            con.setConnectTimeout(connectionTimeout);
            con.setReadTimeout(readTimeout);
            con.setDoInput(true);
            con.setRequestProperty("Content-type", "text/html");
            con.setRequestMethod("GET");
            // Redirects are followed by fetchWithRedirects instead, so the returned connection
            // reflects whether the final hop was HTTP or HTTPS.
            con.setInstanceFollowRedirects(false);
            con.connect();
            is = con.getInputStream();
            // Uses the platform default charset to decode the body.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            int length = 0;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
                length += line.length();
                if (isOversized(length)) {
                    break;
                }
            }
            // Null when the response has no Location header, which ends the redirect chain.
            httpResult.location = con.getHeaderField("Location");
            httpResult.content = sb.toString();
            httpResult.connection = con;
            return httpResult;
        } finally {
            // Runs on success and on failure; the returned HttpResult still refers to the
            // disconnected connection.
            if (is != null) {
                is.close();
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public String getCertificateFingerprint(X509Certificate cert, String algorithm)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        return WifiUtils.getCertificateFingerprint(cert, algorithm);
    }

    public HttpURLConnection openConnection(String urlString) throws IOException {
        return (HttpURLConnection) WifiUtils.openUrlConnection(appContext, urlString);
    }

    /**
     * Only the first server certificate is examined: its SHA-1 fingerprint from WifiUtils,
     * lowercased, must verify against one of the page's WifiAuth values as a base64 SHA256withRSA
     * signature under the public key from PayloadLoader. A match, a null certificate array, or a
     * first entry that is null or not X509 returns null; otherwise SslSplitRisk is returned.
     */
    BaseRisk checkFingerprint(HttpResult httpResult, HttpsURLConnection con) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateEncodingException, SSLPeerUnverifiedException {
        Certificate certs[] = con.getServerCertificates();
        // Stays true, meaning no risk, unless an X509 certificate is examined.
        boolean isSsl = true;
        if (certs != null) {
            Certificate cert = certs[0];
            if (cert != null) {
                if (cert instanceof X509Certificate) {
                    String fingerprint = getCertificateFingerprint((X509Certificate) cert, "SHA-1");
                    fingerprint = fingerprint.toLowerCase();
                    ArrayList<String> auths = parseWifiAuths(httpResult);
                    // A value that fails to decode or verify counts as not matching, and the loop
                    // stops at the first match.
                    boolean matched = false;
                    for (String auth : auths) {
                        Signature signature = Signature.getInstance("SHA256withRSA");
                        PublicKey publicKey = (PublicKey) PayloadLoader.loadPayload();
                        signature.initVerify(publicKey);
                        // Signed data is the lowercase fingerprint string in the default charset,
                        // not raw certificate bytes.
                        signature.update(fingerprint.getBytes());
                        try {
                            matched = signature.verify(Base64.decode(auth.getBytes(), Base64.NO_WRAP));
                        } catch (Exception ex) {
                            //do nothing
                        }
                        if (Log2.isLoggable(TAG, Log.DEBUG)) {
                            Log2.debug(TAG, "verify result : " + matched);
                        }
                        if (matched) {
                            break;
                        }
                    }
                    if (Log2.isLoggable(TAG, Log.DEBUG)) {
                        Log2.debug(TAG, "fingerPrint: " + fingerprint);
                    }
                    // A page with no WifiAuth tags leaves matched false and so yields
                    // SslSplitRisk.
                    isSsl = matched;
                }
            }
        }
        BaseRisk risk = null;
        if (!isSsl) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "ssl split!");
            }
            risk = new SslSplitRisk(appContext, System.currentTimeMillis());
        }
        return risk;
    }

    /**
     * Takes the first <WifiAuth>, the next </WifiAuth> after it, strips CR and LF from the text
     * between, then continues after the footer. For
     * "<WifiAuth>ab\ncd</WifiAuth>x<WifiAuth>ef</WifiAuth>" the list is ["abcd", "ef"]; content
     * without a complete tag pair gives an empty list.
     */
    ArrayList<String> parseWifiAuths(HttpResult result) {
        final String HEADER = "<WifiAuth>";
        final String FOOTER = "</WifiAuth>";
        ArrayList<String> auths = new ArrayList<>();
        String html = result.content;
        int sIndex = 0;
        int eIndex = 0;
        do {
            sIndex = html.indexOf(HEADER);
            eIndex = html.indexOf(FOOTER, sIndex + HEADER.length());
            if (sIndex >= 0 && eIndex >= 0) {
                String auth = html.substring(sIndex + HEADER.length(), eIndex);
                auth = auth.replace("\n", "").replace("\r", "");
                auths.add(auth);
                html = html.substring(eIndex + FOOTER.length());
                Log2.debug(TAG, "auth is " + auth);
            }
        } while (sIndex >= 0 && eIndex >= 0);
        return auths;
    }

    @Override
    public void scan(final Credentials credentials) {
        // onScanStarted runs on the caller's thread; onScanFinished always runs on TaskExecutor,
        // with a null risk when the credentials do not match the current connection or are of
        // another type.
        if (listener != null) {
            listener.onScanStarted(this, credentials);
        }
        boolean validConn = false;
        if (credentials instanceof BasicCredentials) {
            validConn = isEligibleBssid((BasicCredentials) credentials);
        } else if (credentials instanceof TokenCredentials) {
            validConn = isEligibleRoute((TokenCredentials) credentials);
        }
        if (validConn) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WifiRisk risk = evaluate(credentials);
                    if (listener != null) {
                        listener.onScanFinished(SslStripScanner.this, credentials, risk);
                    }
                }
            });

        } else {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onScanFinished(SslStripScanner.this, credentials, null);
                    }
                }
            });
        }
    }

    @Override
    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    WifiRisk evaluate(Credentials credentials) {
        BaseRisk risk = null;
        // BasicCredentials carry the SSID as user name and the BSSID as password; these key the
        // history records.
        String bssid = "";
        String ssid = "";
        BasicCredentials basicCred = null;
        boolean validConn = false;
        if (credentials instanceof BasicCredentials) {
            validConn = isEligibleBssid((BasicCredentials) credentials);
            basicCred = (BasicCredentials) credentials;
            ssid = basicCred.getUserName();
            bssid = basicCred.getPassword();
        } else if (credentials instanceof TokenCredentials) {
            validConn = isEligibleRoute((TokenCredentials) credentials);
            if (validConn) {
                BasicCredentials creds = WifiUtils.getCurrentConnection(appContext);
                if (creds != null) {
                    // Token credentials are accepted only when the token equals the SSID of the
                    // current connection.
                    validConn = creds.getUserName().equals(((TokenCredentials) credentials).getToken());
                    if (validConn) {
                        basicCred = creds;
                        ssid = basicCred.getUserName();
                        bssid = basicCred.getPassword();
                    }
                } else {
                    validConn = false;
                }
            }
        }

        if (validConn) {
            final long HOUR_MILLI = 3600000;
            // The setting is in hours; 24 gives 24 × 3,600,000 = 86,400,000 ms.
            long ttl = WifiSettings.getInstance(appContext).getSslStripTtl() * HOUR_MILLI;
            LocalHistoryDb.HistoryRecord record = getCachedResult(bssid, ttl);

            // A record with any other detectionType is ignored and the network check runs.
            if (record != null) {
                //found cache
                if (record.detectionType == DETECTION_SSL_STRIP) {
                    Log2.debug(TAG, "SSL strip found in cache!");
                    return new SslStripRisk(appContext, record.detectionTime);
                } else if (record.detectionType == DETECTION_SSL_SPLIT) {
                    Log2.debug(TAG, "SSL split found in cache!");
                    return new SslSplitRisk(appContext, record.detectionTime);
                } else if (record.detectionType == DETECTION_NONE) {
                    Log2.debug(TAG, "SSL clean found in cache!");
                    return null;
                }
            }

            //no usable cache
            String serverURL = getServerUrl(appContext);
            String token = getToken(appContext);
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "serverURL : " + serverURL);
                Log2.debug(TAG, "token : " + token);
            }
            HttpResult httpResult = null;

            try {
                // The timeout setting is in seconds and is used for both connect and read.
                httpResult = fetchWithRetry(appContext, serverURL, WifiSettings.getInstance(appContext).getSslStripDetectionTimeout() * 1000, WifiSettings.getInstance(appContext).getSslStripDetectionTimeout() * 1000);
            } catch (Exception ex) {
                Log2.debug(TAG, "", ex);
                // A fetch failure caused by a CertificateException becomes SslSplitRisk; any other
                // failure leaves risk null and httpResult null.
                if (ex.getCause() instanceof CertificateException) {
                    risk = new SslSplitRisk(appContext, System.currentTimeMillis());
                }
            }
            // If the access point changed during the fetch, any risk is dropped and nothing is
            // saved.
            if (!isEligibleBssid(basicCred)) {
                Log2.debug(TAG, "Connected AP changed!");
                risk = null;
            } else {
                String html = null;
                HttpURLConnection con = null;
                if (httpResult != null) {
                    html = httpResult.content;
                    con = httpResult.connection;
                }
                // Without the token in the page there is no verdict: validConn stays false and
                // only a risk from the failed fetch survives.
                validConn = false;
                if (!TextUtils.isEmpty(html)) {
                    if (html.contains(token)) {
                        validConn = true;
                    }
                }
                // set only when the check completed without finding a risk
                boolean verifiedClean = false;
                if (validConn) {
                    try {
                        // An HTTPS final hop goes to the signature check; an HTTP one means the
                        // page came over plain HTTP, recorded as SslStripRisk.
                        if (con instanceof HttpsURLConnection) {
                            risk = checkFingerprint(httpResult, (HttpsURLConnection) con);
                            verifiedClean = (risk == null);
                        } else {
                            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                                Log2.debug(TAG, "ssl strip!");
                            }
                            risk = new SslStripRisk(appContext, System.currentTimeMillis());
                            verifiedClean = false;
                        }
                    } catch (Exception ex) {
                        // An exception here leaves risk null and verifiedClean false, so nothing
                        // is saved and the next scan checks again.
                        Log2.debug(TAG, "", ex);
                    }
                }

                // Each risk is stored with its found time and type so later scans within ttl
                // return it from cache.
                if (risk != null) {
                    record = new LocalHistoryDb.HistoryRecord();
                    record.detectionTime = risk.getFoundTime();
                    if (risk.getRiskType() == WifiRisk.RiskType.SSLStrip) {
                        record.detectionType = DETECTION_SSL_STRIP;
                    }
                    if (risk.getRiskType() == WifiRisk.RiskType.SSLSplit) {
                        record.detectionType = DETECTION_SSL_SPLIT;
                    }
                    record.ssid = ssid;
                    record.bssid = bssid;
                    record.ttl = ttl;
                    LocalHistoryDb.getInstance(appContext).saveRecord(record);
                }

                // A clean result is stored as DETECTION_NONE, letting later scans within ttl
                // return null without network access.
                if (verifiedClean) {
                    record = new LocalHistoryDb.HistoryRecord();
                    record.detectionTime = System.currentTimeMillis();
                    record.detectionType = DETECTION_NONE;
                    record.ssid = ssid;
                    record.bssid = bssid;
                    record.ttl = ttl;
                    LocalHistoryDb.getInstance(appContext).saveRecord(record);
                }
            }
        }
        return risk;
    }
}
