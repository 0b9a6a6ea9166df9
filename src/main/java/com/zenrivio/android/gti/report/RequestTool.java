/*
 * Builds the shared request pieces and performs the HTTP exchanges used by both rating queries and
 * stats reports. buildDeviceInfo produces the "ci" object that each body starts with.
 * openConnection posts a body to the configured URL with timeouts, headers and an HMAC signature.
 * sendReport wraps openConnection and returns only the status code.
 */
package com.zenrivio.android.gti.report;

import android.content.Context;
import android.util.Base64;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.gti.storage.GtiConfig;
import com.zenrivio.android.network.NetworkManagerDelegate;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this is a helper class for sending "report/query" request to gti server
 */
public class RequestTool {
	private static String TAG = "RequestTool";
	
	/**
	 * Gives a request id from 0 to 99999 for the "rid" field, so each call of buildDeviceInfo can
	 * carry a different id.
	 */
	private static int randomRequestId(){
		Random localRandom = new Random();
        synchronized (localRandom){
            return localRandom.nextInt(100000);
        }
    }
	
    /**
     * sending a report request to server
     * @return the response code, 0 on failure
     */
	public static int sendReport(Context context, String json){
		HttpURLConnection conn = null;
		// 0 stands for no response: it is returned when opening, sending or reading the status
		// code throws.
		int respCode = 0;
		try{
			conn = RequestTool.openConnection(context, json);
			//get response code
			respCode = conn.getResponseCode();
			Log2.debug(TAG, "report to Server respCode:"+respCode);
		}catch(Exception e){
			Log2.debug(TAG, e.getMessage(), e);
		}finally{
			if (conn != null)
				conn.disconnect();
		}
		
		return respCode;
	}
	
	public static JSONObject buildDeviceInfo(Context context){
		try{
			GtiConfig config = GtiConfig.getInstance(context);
			String sdkVersion = config.getSdkVersion();
			String prn = config.getPrn();
			String pv = config.getAppVersion();
			int rid = randomRequestId();
			String clientId = config.getDeviceId();
			String cid = config.getCid();
			float pev = config.getPev();
			String affId = config.getAffId();
			
			JSONObject o = new JSONObject();
			o.put("sdkv", sdkVersion); 
			o.put("prn", prn); 
			o.put("pv", pv); 
			o.put("rid", rid); 
			o.put("cliid", clientId);
            o.put("cid", cid);
            o.put("pev", Float.valueOf(pev)); 
            o.put("affid", affId); 
			
			return o;
		}catch(JSONException e){
			// JSON errors are rethrown unchecked, so callers need no JSONException handling.
			throw new IllegalArgumentException(e);
		}
	}
	
	//set once the connection has been retried after an SSL reset
	private static AtomicBoolean retried = new AtomicBoolean(false);
	
	public static HttpURLConnection openConnection(Context context, String json) throws IOException, InvalidKeyException, NoSuchAlgorithmException{
		URL url = new URL(GtiConfig.getInstance(context).getUrl());
		HttpURLConnection conn = new NetworkManagerDelegate(context).openConnection2(url);
		
		conn.setConnectTimeout(GtiConfig.getInstance(context).getConnectTimeout());
		conn.setReadTimeout(GtiConfig.getInstance(context).getReadTimeout());
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
 		conn.setDoOutput(true); 
 		
 		conn.setRequestProperty("Date", IoUtils.getDate());
 		conn.setRequestProperty("Content-Type",GtiConfig.getInstance(context).getContentType());
		conn.setRequestProperty("Host", GtiConfig.getInstance(context).getHost());
		
		Mac mac = Mac.getInstance("HmacSHA1");
		// The signature is an HMAC-SHA1 over the exact body bytes, keyed with the configured
		// password and Base64 encoded without line breaks, so the body written below must not
		// change after this point.
		mac.init(new SecretKeySpec(GtiConfig.getInstance(context).getPassword().getBytes(), "HmacSHA1"));
		byte[] sign = mac.doFinal(json.getBytes());
		String signature = new String(Base64.encode(sign, Base64.NO_WRAP));
		// The Authorization header takes the form "GTI <id> : <signature>", with spaces around the
		// colon.
		conn.setRequestProperty("Authorization", String.format("GTI %s : %s", GtiConfig.getInstance(context).getId(), signature));
		
		OutputStream stream = null;
		try{
			stream = conn.getOutputStream();
		}catch(SSLException e){
			// When getting the output stream fails with an SSL "reset by peer" message and no
			// retry has been made yet, a completely new connection is opened and signed; the
			// retried flag is static, so it is shared by every caller of this class.
			if(!retried.get() && e.getMessage().contains("reset by peer")){
				//only retry once when this SSLException happened
				retried.set(true);
				return openConnection(context, json);
			}
		}
 		
 		//write content
 		BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(stream,"UTF-8"));
 		// The body is written as UTF-8 and the streams are closed before connect, and the
 		// connection is returned to the caller for reading the response.
 		wr.write(json);
 		wr.flush();
 		wr.close();
 		stream.close();
	         
		//start connection
 		conn.connect();

 		return conn;
	}
}
