/*
 * Builds the web-information part of a Wi-Fi report and stores it in the shared report data.
 * collect() first checks whether the current network is open; if so, it requests a probe URL and
 * keeps the Location and Server headers of any answer other than 404. When that gives no server
 * string, the Server header of the configured report URL is used. A Location that starts with
 * https also gets the subject of its TLS certificate. The built model is kept in result and handed
 * to config.dataBuilder.
 */
package com.zenrivio.android.wifi.report.collectors;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.android.wifi.impl.scanner.OpenWifiScanner;
import com.zenrivio.android.wifi.report.model.WebInfoModel;
import com.zenrivio.android.wifi.result.WifiRisk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class WebInfoCollector implements Collector {
    private static String TAG = "WebInfoCollector";

    private Context context;
    /**
     * Supplies the report URL, the current Wi-Fi connection and the shared data builder that
     * collect() writes into.
     */
    private ReportTask config;

    /**
     * Last model built by collect(); null until collect() has run once.
     */
    private WebInfoModel result;

    public WebInfoCollector(final Context context, final ReportTask config) {
        // The application context is kept, so the collector holds no reference to a shorter-lived
        // component.
        this.context = context.getApplicationContext();
        this.config = config;
    }

    @Override
    public String getName() {
        return "WebInfoCollector";
    }

    /**
     * Opens an HTTPS connection whose trust manager records the presented chain without checking
     * it, and whose host name check always passes. It returns the server certificates only when
     * the response code is 200, so any other status gives null. I/O and TLS setup failures
     * propagate to the caller.
     */
    public static java.security.cert.Certificate[] fetchServerCertificates(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        final URL httpsUrl = new URL(url);
        SSLContext context = null;
        // Accept whatever certificates it receives from the server
        context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            // Chain presented by the server during the handshake
            private X509Certificate[] serverCertificates;

            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                // Storing the chain lets getAcceptedIssuers return it; no exception is thrown, so
                // the handshake always goes on.
                serverCertificates = chain;
            }

            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return serverCertificates;
            }
        }}, new SecureRandom());

        final HttpsURLConnection con = (HttpsURLConnection) httpsUrl.openConnection();
        con.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Accept any host name, even on a mismatch
                return true;
            }
        });

        con.setSSLSocketFactory(context.getSocketFactory());
        java.security.cert.Certificate[] certificates = null;
        // getResponseCode sends the request; a redirect or error status leaves the result null
        // even though the handshake completed.
        if (con.getResponseCode() == 200) {
            certificates = con.getServerCertificates();
        }
        con.disconnect();
        return certificates;
    }

    /**
     * Reads the Server header of the URL held in the config as the report SSID. It returns null
     * when that value is empty, is not a valid URL, or the request fails or times out.
     */
    private String fetchServerHeader() {
        if (TextUtils.isEmpty(config.getReportSsid())) {
            return null;
        }

        HttpURLConnection connection = null;
        String server = null;
        try {
            URL url = new URL(config.getReportSsid());
            connection = new NetworkManagerDelegate(context).openConnection2(url);
            // Redirects are not followed, so the header comes from the first response and not from
            // a later hop.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            // Reading the header sends the request; the two-second connect and read limits bound
            // how long this blocks.
            server = connection.getHeaderField("Server");
        } catch (Exception e) {
            Log2.debug(TAG, "Access to router's web management portal failed, return null.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return server;
    }

    /**
     * Requests a path that is expected to answer 404, and treats any other status as a sign that
     * the request was intercepted. It then returns Location and Server as a two-element array, and
     * either element may be null. It returns null on a 404 or on any failure.
     */
    private String[] fetchRedirectInfo() {

        HttpURLConnection connection = null;
        String[] ret = null;
        try {
            URL url = new URL("http://probe.example/health/fake/404");
            connection = new NetworkManagerDelegate(context).openConnection2 (url);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            int responseCode = connection.getResponseCode();
            if (responseCode != 404) {
                ret = new String[] {
                        connection.getHeaderField("Location"),
                        connection.getHeaderField("Server")};
            }
        } catch (Exception e) {
            Log2.debug(TAG, "Connection failed.");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ret;
    }

    /**
     * True only when the scanner reports an OpenWifi risk for the connection held in the config; a
     * null risk counts as not open.
     */
    private boolean isOpenWifi() {
        OpenWifiScanner scanner = new OpenWifiScanner(context);
        WifiRisk risk = scanner.getRisk(config.wifiConnection);
        return risk != null && risk.getRiskType() == WifiRisk.RiskType.OpenWifi;
    }

    /**
     * Returns the subject DN of the first certificate the server presents at the given URL, or an
     * empty string.
     */
    String getCertificateSubject(String url) {
        StringBuilder subject = new StringBuilder();
        try {
            java.security.cert.Certificate[] certificates = fetchServerCertificates(url);
            // Only the first certificate is read, and the loop exits after one pass; an empty
            // array skips it entirely.
            for (int i = 0; i < certificates.length; i++){
                java.security.cert.X509Certificate x509= (X509Certificate) certificates[0];
                x509.getIssuerX500Principal();
                subject.append(x509.getSubjectDN().getName());
                break;
            }
        } catch (Exception e) {
            // Do nothing
        }
        // Any failure, including the null array from a non-200 response, is swallowed, so callers
        // get an empty string rather than null.
        return subject.toString();
    }

    @Override
    public void collect() {
        WebInfoModel.Builder builder = new WebInfoModel.Builder();
        String redirect = null;
        String serverInfo = null;
        // The redirect probe is tried only on open networks; otherwise redirect stays null and url
        // is set to null.
        if (isOpenWifi()) {
            String[] redirectInfo = fetchRedirectInfo();
            if (redirectInfo != null && redirectInfo.length == 2) {
                redirect = redirectInfo[0];
                serverInfo = redirectInfo[1];
            }
        }
        builder.setUrl(redirect);
        // A Server header from the probe takes precedence, so the report URL is contacted only
        // when the probe gave none.
        if (serverInfo != null) {
            builder.setInfo(serverInfo);
        } else {
            builder.setInfo(fetchServerHeader());
        }
        if (redirect != null && redirect.toLowerCase().startsWith("https")) {
            builder.setCert(getCertificateSubject(redirect));
        }
        result = builder.build();
        // Publishes the model to the shared report data as well as keeping it in result.
        config.dataBuilder.setWebInfo(result);
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Finish web info collection.");
            Log2.debug(TAG, result.toJson().toString());
        }
    }
}
