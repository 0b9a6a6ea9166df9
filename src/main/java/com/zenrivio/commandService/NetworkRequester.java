package com.zenrivio.commandService;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.StateFlag;
import com.ixsarix.utils.StringFormatter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

/**
 * HTTP helper for the command service. Each transfer stops early once cancelControl reports
 * enabled, so one StateFlag can abort every request made through this instance.
 */
public class NetworkRequester
{
	private HttpURLConnection connection = null;
	/**
	 * Upper bound for the polling loop in ensureWifiConnected. With a 5000 ms sleep per pass, the
	 * loop runs at most about four passes.
	 */
	private static int wifiWaitMillis = 20000;
	public NetworkRequester(Context context, StateFlag cancelControl)
	{
		this.context = context.getApplicationContext();		
		configManager = ConfigManager.getInstance(this.context);
		this.cancelControl = cancelControl;
		// A null flag is replaced so that the isEnabled() checks below never need a null guard.
		if(this.cancelControl == null)
		{
			this.cancelControl = new StateFlag();
		}
		// Stored in seconds and multiplied by 1000 at each use. For example, 30 becomes 30000 ms
		// for both the connect and read timeouts.
		timeoutSecs = configManager.getIntegerConfig(ConfigManager.Configuration.NET_REQUEST_TIMEOUT_SECS);
	}

	Context context;
	ConfigManager configManager;
	StateFlag cancelControl;
	int timeoutSecs;
	
	/**
	 * True only when the active network is CONNECTED. Having no active network is treated as
	 * DISCONNECTED.
	 */
	public static boolean isNetworkConnected(Context context) 
	{
		ConnectivityManager cm = null;
		NetworkInfo ni = null;
		boolean networkConnected = false;
		if(context == null)
        {
            Log2.debug("NetworkManager","Context is null");
        }
		
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null){
			ni = cm.getActiveNetworkInfo();
			
			NetworkInfo.State networkState = null;
			if(ni == null) {
				networkState = NetworkInfo.State.DISCONNECTED;
			}else{
				networkState = ni.getState();            
			}
		
			if (Log2.isLoggable("NetworkManager", Log.DEBUG)) {
				if(ni != null)
					Log2.debug("NetworkManager", "Network state = " + ni.getState());
				Log2.debug("NetworkManager", "isConnected, return value = " + (networkState != null && networkState == NetworkInfo.State.CONNECTED));
			}
			if (networkState != null && networkState == NetworkInfo.State.CONNECTED) 
			{
				
				networkConnected = true;
			}
		}// END cm null check
		
		return networkConnected;
	}
		
	/**
	 * Turns Wi-Fi on as a side effect, even when nothing matches. Returns false in airplane mode
	 * without touching Wi-Fi, and returns false on any exception.
	 */
	public static boolean 	isPreconfiguredNetworkFound(Context context2, WifiManager wifi)
	{		
		boolean existingNetworkFound = false;
		if(android.provider.Settings.System.getInt(context2.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0)
		{
		//Should not try to connect for airplane mode on
			return false;
		}
		try
		{
			wifi.setWifiEnabled(true);
			try {
				// Gives the radio time to produce scan results before they are read.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		
			List<WifiConfiguration> existingConfigs = wifi.getConfiguredNetworks();
			List<ScanResult> scanlist = wifi.getScanResults();
		
			if( existingConfigs == null || scanlist == null )		
				return false;
		
			for (ScanResult scanResult : scanlist) {
				if (Log2.isLoggable("NetworkManager", Log.DEBUG)) {
					Log2.debug("NetworkManager", "scanResult = " + scanResult.SSID);
				}
				// Configured SSIDs are compared in their quoted form, so the scanned name is
				// wrapped in quotes before the comparison.
				String netSSID = "\"" + scanResult.SSID + "\"";
				for( WifiConfiguration configuredNetwork : existingConfigs )
				{
				if( netSSID.equals( configuredNetwork.SSID ) )
					{
						existingNetworkFound = true;
						if (Log2.isLoggable("NetworkManager", Log.DEBUG)) {
							Log2.debug("NetworkManager", "SSID with preConfig found !!! Scanned = " + netSSID);
						}
						return existingNetworkFound;
					}
				}
			}
		}catch(Exception e)
		{
			
		}
	
		return existingNetworkFound;
	}
	
	/**
	 * Returns whether Wi-Fi was already enabled before the call, not whether a connection was
	 * made.
	 */
	public static boolean ensureWifiConnected(Context inContext)
	{
		boolean wifiEnabled = true;
		try{
			WifiManager wf = (WifiManager) inContext.getSystemService(Context.WIFI_SERVICE);
			if( wf != null )
			{
			if( !wf.isWifiEnabled() )
				{
					wifiEnabled = false;
				}
				
				if( isPreconfiguredNetworkFound(inContext, wf) )
				{
					long waitStart = System.currentTimeMillis();
					long waited = 0;
				// The check runs after each sleep, so there is always at least one 5 s wait. Once
				// 20000 ms have elapsed the loop stops even if still disconnected.
				do{
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
					waited = System.currentTimeMillis() - waitStart;
					}while(!isNetworkConnected(inContext) && (waited < wifiWaitMillis));	
				}
			}
		}catch( Exception e )
		{
			
		}
		
		return wifiEnabled;
	}
	
	String buildMultipartHeader( String boundary, String fieldname, String filename, String contenttype )
	{
		// The blank line produced by "\r\n\r\n" ends the part headers; the payload bytes follow
		// directly.
		StringBuffer data =  new StringBuffer("--"+boundary + "\r\n");
		data.append("Content-Disposition: form-data; name=\"" + fieldname + "\"; filename=\"" + filename + "\"\r\n" );
		data.append("Content-Type: " + contenttype + "\r\n\r\n");
		return data.toString();
	}
	
	private boolean postMultipartData( byte data[], int length, String url, OutputStream os )
	{
		boolean status = false;	
		
		if(!cancelControl.isEnabled( ))
		{
		// The closing delimiter on the write of the trailer repeats this boundary with two extra
		// leading dashes and a trailing "--". Change both together.
		String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";
				
		String header = buildMultipartHeader(boundary, "upload_field", "Data", "text/xml" );
		
		// Cancellation is checked before connecting, after the output stream opens, and once per
		// byte read.
		if(cancelControl.isEnabled( ))
			return status;
			
		ByteArrayOutputStream bos = null;
		HttpURLConnection con = null;
		try
		{
			bos = new ByteArrayOutputStream( );
			bos.write(header.getBytes());
			bos.write(data,0,length);
			bos.write("\r\n------------V2ymHFg03ehbqgZCaKO6jy--\r\n".getBytes());
			byte dataToSend[] = bos.toByteArray( );			
		
			NetworkManagerDelegate nc = new NetworkManagerDelegate(this.context);
			con = nc.openConnection2(new URL(url));
			con.setRequestMethod("POST");
			//Set the URL connection doOutput flag to true.
			con.setDoOutput(true);
			//Set the URL connection doInOutput flag to true.
			con.setDoInput(true);
			con.setReadTimeout(timeoutSecs*1000);
			con.setConnectTimeout(timeoutSecs*1000);
			con.setRequestProperty("Connection", "Keep-Alive");
			
			con.setRequestProperty("Content-Type","multipart/form-data;" + "boundary=" + boundary);
			DataOutputStream outputStream = new DataOutputStream( con.getOutputStream());
			// Returning here still runs the finally block, which disconnects.
			if(cancelControl.isEnabled( ))
				return status;
			//Write the data in the outputstream.	
			outputStream.write(dataToSend);
			outputStream.flush( );
			outputStream.close();
			
			DataInputStream in  = new DataInputStream(con.getInputStream());
			
			try
			{
				int data2 = 0;
				while((data2 = in.read( )) != -1)
				{
					if(cancelControl.isEnabled( ))
						break;
					
					os.write( data2 );
				}
				// Reached even when the loop broke on cancel, so os may hold only part of the
				// response.
				status = true;				
			}
			catch(Exception e)
			{
				Log2.debug("NetworkManager", "" , e);
			}
			finally
			{
				in.close();
			}
		}
		catch(Exception e)
		{
			Log2.debug("NetworkManager", "" , e);
		}
		finally
		{
			if(con != null)
			{
				con.disconnect( );
			}
			if(bos != null)
			{
				try {
					bos.close( );
				} catch (Exception e) {
					Log2.error("NetworkManager", "" , e);
				}
			}		
		}
		}
		
		return status;
	}
	
	
	
	public static String urlEncode(String s)
	{
		return URLEncoder.encode(s);
	}
		
	public static void disableWifi(Context context)
	{
		try {
			WifiManager wf = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if( wf != null )
			{
			
				Log2.debug("NetworkManager", "Disabling wifi");
			wf.setWifiEnabled( false );
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
		} catch (Exception e) 
		{
			
		}
	}
	
	/**
	 * No request method is set, so HttpURLConnection sends its default GET. Only a 200 response
	 * counts as success. Errors from opening the connection or reading the response code propagate
	 * to the caller.
	 */
	public boolean postToStream(String url, OutputStream socketStream) throws IOException	
	{
		boolean status = false;
		if(!cancelControl.isEnabled( ))
		{
			if (Log2.isLoggable("NetworkManager", Log.DEBUG)) {
				Log2.debug("NetworkManager", "sendHttpPostBase url is: " + url);
			}	
													
			NetworkManagerDelegate nc = new NetworkManagerDelegate(this.context);
			HttpURLConnection con = nc.openConnection2(new URL(url));
			con.setDoInput(true);			
			con.setReadTimeout(timeoutSecs*1000);
			con.setConnectTimeout(timeoutSecs*1000);
			if(!cancelControl.isEnabled( ))
			{
				if(con.getResponseCode()== HttpURLConnection.HTTP_OK)
				{
					DataInputStream in  = new DataInputStream(con.getInputStream());		
					try
					{
						int data = 0;
						while((data = in.read( )) != -1)
						{
							if(cancelControl.isEnabled( ))
								break;
							
							socketStream.write( data );
						}
						status = true;				
					}
					catch(Exception e)
					{
						Log2.debug("NetworkManager", "" , e);
					}			
					finally
					{			
						in.close();
						if(con != null)
						{
							con.disconnect( );
						}
					}
				}
			
			}
		}
		return status;
	}

	// This function opens a file output stream followed by post response as data.
	// Hence the stream gets written directly to the disk as and when data arrives, hence at any
	// point of time the control will have only one byte of data read from the network
	// in memory, while remaining goes directly to disk.	
	public String  postToTempFile( String url ) throws IOException
	{			
		String fileName = "";
		FileOutputStream os = null;
		try 
		{			

			 // Private to the app. The name depends only on the id that ConfigManager returns.
			 fileName = "Temp" + ConfigManager.getInstance(context).getTempFileId();
		
			 os = this.context.openFileOutput(fileName, Context.MODE_PRIVATE );
			
			// The finally block flushes and closes the file even on this return, so the file is
			// complete before the caller opens it.
			if( postToStream( url, os ) ) 
			{
				return fileName;
			}
		} 
		catch( Exception e )
		{
			Log2.debug("NetworkManager", "" , e);
		}	
		finally
		{
			if(os != null )
			{
				os.flush();
				os.close();
			}
		}
		// An empty string signals failure, including any non-200 response.
		return "";
	}
	
	public String postRequest(String urlStr) throws IOException 
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {			
				if (postToStream(urlStr, bos)) 
				{
					return StringFormatter.bytesToString(bos.toByteArray());
				}			
		} catch (Exception e)
		{
			Log2.debug("NetworkManager", "" , e);			
		}
		finally
		{
			bos.close();
		}
		return "";
	}
	
	public String uploadData( String url, byte data[], int length ) throws IOException
	{
		String result = "";	
		ByteArrayOutputStream bos = new ByteArrayOutputStream();			
		if (postMultipartData(data, length, url, bos)) 
		{
			result = StringFormatter.bytesToString(bos.toByteArray());
		}
		bos.close();
		return result;
	}
	
	/**
	 * Enabling the flag is what stops transfers. Every later request on this instance then also
	 * exits early.
	 */
	public void resetCancelState()
	{
		try
		{
			cancelControl.enable();
		}
		catch (Exception e) 
		{
			Log2.error("NetworkManager", "" , e);
		}
	}

	public String makeGetRequest(String serverUri) throws IOException 
	{
		if (Log2.isLoggable("NetworkManager", Log.ERROR))
				Log2.error("NetworkManager", "makeGetRequest " + serverUri);

		String result = "";
		// This changes the timeout for all later calls on this instance, not just this one.
		timeoutSecs = 20;
		result = readUrlAsString(serverUri);
		if (Log2.isLoggable("NetworkManager", Log.ERROR))
				Log2.error("NetworkManager", "makeGetRequest exit" + result);
		return result;
	}

	public String readUrlAsString(String urlStr) throws IOException {

		InputStream in = null;
		URL url = new URL(urlStr);
		URLConnection con = (new NetworkManagerDelegate(this.context))
						.openConnection2(url);
		con.setConnectTimeout(timeoutSecs*1000);
		con.setReadTimeout(timeoutSecs*1000);
		StringBuffer builder = null;
							
		try
		{
			builder = new StringBuffer(100);
			int data = 0;
			in = con.getInputStream( );
			
			while ((data = in.read()) != -1) {
				if(cancelControl.isEnabled( ))
					break;
				
				// Each byte becomes one char, so only single-byte characters come through
				// unchanged. A cancel returns the text read so far.
				char ch = (char) data;
				builder.append(ch);				
		 }
		}
		finally
		{
			if(in != null)
			{
				in.close();
			}
		}
		return builder.toString();
	}
		
}
