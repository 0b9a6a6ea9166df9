/*
 * Uploads report payloads to the configured server, one HTTP request per payload. For each payload
 * the body is the gzip-compressed plaintext JSON. A token header carries the SHA-1 hex of the
 * payload encrypted with the server encryption key, and a second header carries the MAC key.
 * sendAll reads the URL and keys from WifiSettings once, then posts payloads in order until a
 * response other than 200.
 */
package com.zenrivio.android.wifi.report.upload;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.config.WifiSettings;
import com.zenrivio.android.wifi.report.utils.CryptoUtils;
import com.zenrivio.android.wifi.report.utils.DataUtils;
import com.zenrivio.android.wifi.report.utils.URLConnectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Data Sender Component
 */
public class DataSender {
	private static final String TAG = DataSender.class.getSimpleName();
	private Context context;
	/**
	 * Returns the AES ciphertext as Base64, keyed by serverId, or null when encryption throws.
	 */
	private Encryptor encryptor = new Encryptor() {
		@Override
		public String encrypt(String serverId, String plaintext) {
			String ciphertext = null;
			try {
				ciphertext = CryptoUtils.aesEncryptBase64(plaintext, serverId);
			} catch (Exception e) {
				Log2.debug(TAG, "", e);
			}

            if(Log2.isLoggable(TAG,Log.DEBUG)) {
                Log2.debug(TAG, "[Encryption]Encrypted string: " + ciphertext);
            }
			return ciphertext;
		}
	};

	public DataSender(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Post the report payload to remote server.
	 * 
	 * The encrypted payload is sent as the app token header and the
	 * payload itself is sent gzip-compressed.
	 * 
	 * @param url Address of server
	 * @param payload Report content in JSON
	 * @param serverId Encryption key
	 * @param makCode MAC key
	 * @return HTTP response code, or 0 on failure
	 */
	private final int postReport(final String url, String payload,
			String serverId, String makCode) {
		HttpURLConnection con = null;
		// The token is derived from the plaintext payload before the connection opens; the body
		// written below is the compressed plaintext.
		String cipherPayload = encryptPayload(payload, serverId);

        if(Log2.isLoggable(TAG,Log.DEBUG)) {
            Log2.debug(TAG, "post wifi report: url = " + url);
            DataUtils.logLong(payload, TAG, "post wifi report plaintext = ");
        }

		int resultCode = 0;
		OutputStream os = null;

		// Any exception while connecting, writing or reading the response leaves resultCode at 0,
		// which sendAll treats as a failure like any other non-200 code.
		try {
			con = URLConnectionUtils.openConnection(context, url);
			setHeaders(con, cipherPayload, makCode);
			con.setDoOutput(true);

			os = con.getOutputStream();
			os.write(compress(payload, "UTF-8"));
			// Closing here completes the request body before getResponseCode; the finally block
			// closes again only as cleanup.
			os.close();

            resultCode = con.getResponseCode();
        }  catch(Exception e) {
                Log2.debug(TAG, "HttpConnection", e);
        }   finally {
            if(os!=null) {
                try {
                    os.close();
                }catch(Exception ex) {}
            }
            if(con!=null) {
                con.disconnect();
            }
        }

        if(Log2.isLoggable(TAG,Log.DEBUG)) {
            Log2.debug(TAG, "post wifi report: response = "+resultCode);
        }
        return resultCode;
	}

	private String encryptPayload(String payload, String serverId) {
		// Starts empty, so a failure while encrypting or hashing sends an empty token header.
		String cipherText = "";
		try {
			String encryted = encryptIfPresent(payload, serverId);
			cipherText = CryptoUtils.sha1Hex(encryted);
		} catch (Exception e) {

            Log2.debug(TAG, "", e);
		}
		return cipherText;
	}

	private void setHeaders(HttpURLConnection con, String cipherPayload,
			String macKey) {
		if (con == null)
			return;

		// HttpURLConnection accepts request properties only before it connects, which is why
		// postReport sets headers before getOutputStream.
		con.addRequestProperty("x-mcafee-mac-key", macKey);
		con.addRequestProperty("x-mcafee-app-token", cipherPayload);
		con.addRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Content-Encoding", "gzip");
	}

	private String encryptIfPresent(String data, String serverId) {
		// A null payload skips encryption and passes null on to the hash.
		return data == null ? null : encryptor.encrypt(serverId, data);
	}

	private byte[] compress(String reportString, String enc) {
		GZIPOutputStream gos = null;
		try {
			// A null encoding falls back to UTF-8; postReport always passes UTF-8.
			if (enc == null)
				enc = "UTF-8";
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			gos = new GZIPOutputStream(bos);
			gos.write(reportString.getBytes(enc));
			gos.flush();
			// The stream must be closed before toByteArray so the gzip trailer is written; any
			// failure makes the method return null.
			gos.close();
			byte[] compressed = bos.toByteArray();
			return compressed;
		} catch (Exception e) {
            Log2.debug(TAG, "compress report failed.", e);
        }finally {
            if(gos!=null) {
                try {
                    gos.close();
                }catch(Exception ex) {}
            }
        }
        return null;
    }

	/**
	 * Send all report payloads, stopping at the first failed request.
	 * @param dataList List of report payloads
	 * @return response code of the last request
	 */
	int sendAll(List<String> dataList) {
		int resultCode = 0;
		// Both null and empty lists return 0 without sending a request.
		if (dataList == null)
			return resultCode;
		final String serverUrl = WifiSettings.getInstance(context)
				.getServerUrl();
		final String macHashCode = WifiSettings.getInstance(context)
				.getMacKey();
		final String serverId = WifiSettings.getInstance(context)
				.getEncryptionKey();
		// Example: responses 200, 200, 500 stop after the third payload and return 500, and later
		// payloads are not sent.
		for (String data : dataList) {
			resultCode = postReport(serverUrl, data, serverId, macHashCode);
			if (resultCode != 200)
				break;
		}
		return resultCode;
	}

}
