/*
 * Static helpers for Wi-Fi work: reading the SSID and BSSID of the current connection, finding a
 * MAC address in the kernel ARP table, fingerprinting certificates, and opening URL connections
 * routed over Wi-Fi. Several methods swallow exceptions and return an empty value, null or false
 * rather than throw. Permission checks keep their result in static fields, so each permission is
 * queried once per process.
 */
package com.zenrivio.android.wifi.impl.Utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.credential.TokenCredentials;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WifiUtils {

	/**
	 * None means not yet checked; the other two values cache the result of the first check.
	 */
	private static enum PermissionGranted {
		None, 
		Granted, 
		NoPermission
	};
	
	/**
	 * Default location of the Linux ARP table; readArpTable lets the system property
	 * wifi.arp_table override it.
	 */
	private static String arpPath = "/proc/net/arp";
	private static PermissionGranted accessWifiStateGrant = PermissionGranted.None;
	private static PermissionGranted changeWifiStateGrant = PermissionGranted.None;
	
	/**
	 * get SSID and BSSID of the currently connected wifi
	 */
	public static BasicCredentials getCurrentConnection(Context context){
		// Despite their names, ip receives the SSID and mac the BSSID.
		String ip = "";
		String mac = "";
		
		try{
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getActiveNetworkInfo();
			// Any exception, such as a null active network, falls to the catch and yields empty
			// credentials.
			if(mWifi.isConnected() && mWifi.getType() == ConnectivityManager.TYPE_WIFI){
				WifiManager wifiManager= (WifiManager)(context.getSystemService(Context.WIFI_SERVICE));
				WifiInfo info = wifiManager.getConnectionInfo();
				ip = info.getSSID();
				mac = info.getBSSID();
			}
			// Empty credentials are returned unless both the SSID and BSSID are non-empty.
			if(TextUtils.isEmpty(ip)||TextUtils.isEmpty(mac))
				return new BasicCredentials("", "");
			else
				return new BasicCredentials(ip, mac);
		}catch(Exception e){
			return new BasicCredentials("", "");
		}
	}
	
	/**
	 * Converts an IPv4 address as a 32-bit integer to a String representation
	 * of that address.
	 *
	 * @param ip IPv4 address as a 32-bit integer
	 * @return Dotted-quad formatted String representation of the 32-bit integer
	 */
	public static String ipToString(int ip) {
		return (ip & 0xFF) + "." +
				((ip >>>= 8) & 0xFF) + "." +
				((ip >>>= 8) & 0xFF) + "." +
				((ip >>>= 8) & 0xFF);
	}
	
	/**
	 * Looks up the MAC address of the given IP in the ARP table.
	 */
	public static String getMacForIp(String ip){
		// The table is read even when ip is empty; a null table makes findMacInArp return an empty
		// string.
		List<String> arpCache = readArpTable();
		if(TextUtils.isEmpty(ip))
			return "";
		else{
			return findMacInArp(ip,arpCache);
		}
	}
	
	/**
	 * Returns the MAC of the first row whose IP matches exactly, or an empty string when none
	 * matches or the list is null.
	 */
	private static String findMacInArp(String ip,List<String> list){
		if(list == null)
			return "";
		String mac = "";
		for(String item : list){
			// ARP rows have six space-separated columns: IP address, HW type, flags, HW address,
			// mask and device, so field 3 is the MAC.
			String [] fields = item.split("[ ]+");
			if(fields.length<6)
				continue;
			String current_ip = fields[0];
			mac = fields[3];
			// Skips all-zero (incomplete) and broadcast entries, even when their IP matches.
			if (mac.equalsIgnoreCase("00:00:00:00:00:00")||mac.equalsIgnoreCase("FF:FF:FF:FF:FF:FF")){
				continue;
			}
			if(ip.equals(current_ip)){
				return mac;
			}
			
		}
		return "";
	}
	
	/**
	 * Returns the fingerprint of a certificate.
	 *
	 * @param certificate the certificate to fingerprint
	 * @param type the digest algorithm
	 * @return the fingerprint in hex format
	 * @throws NoSuchAlgorithmException if the algorithm is not supported
	 * @throws CertificateEncodingException if the certificate cannot be hashed
	 */
	public static String getCertificateFingerprint(X509Certificate certificate,
			String type) throws NoSuchAlgorithmException, CertificateEncodingException {
		// Hashes the DER encoding of the certificate with the named MessageDigest algorithm, such
		// as SHA-256.
		byte [] bytes = certificate.getEncoded();
		MessageDigest messageDigest = MessageDigest.getInstance(type);
		byte [] digest = messageDigest.digest(bytes);
		return bytesToHex(digest);
	}

	/**
	 * Formats each byte as two uppercase hex digits joined by colons, e.g. {0x05, (byte)0xAB}
	 * gives 05:AB; an empty array gives an empty string.
	 */
	private static String bytesToHex(byte[] bytes) {
		StringBuilder buffer = new StringBuilder(bytes.length * 2);
		for(int index = 0; index < bytes.length; index++){
			// toHexString sign-extends negative bytes, so (byte)0xAB gives ffffffab, and the
			// branches below keep only the last two digits.
			char[] array = Integer.toHexString(bytes[index]).toCharArray();
			String temp = null;
			int len = array.length;
			if(len == 1){
				temp = "0" + array[len - 1];
			}
			else if(len > 2){
				temp = Integer.toHexString(bytes[index]).substring(len - 2, len);
			}
			else{
				temp = Integer.toHexString(bytes[index]);
			}
			buffer.append(temp.toUpperCase());
			if (index < bytes.length - 1){
				buffer.append(':');
			}
		}
		return buffer.toString();
	}
	
	public static URLConnection openUrlConnection(Context context, String urlString) throws IOException{
		// The URL is parsed first, so a malformed URL fails before any network check.
		URL url = new URL(urlString);

        // From Lollipop on, the connection is bound to the connected Wi-Fi network found by
        // getWifiNetwork, and the call fails with an IOException when there is none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Network network = getWifiNetwork(context);
            if (network == null) {
                throw new IOException("No connected Wi-Fi network");
            }
            return network.openConnection(url);
        }else{
            return new NetworkManagerDelegate(context).openConnection2(url);
        }
	}

	/**
	 * read the arp table lines, skipping the header line
	 * @return the lines of the arp table, or null if it cannot be read
	 */
	public static List<String> readArpTable(){
		BufferedReader bufferedReader = null;
		try {
			// Any failure to open or read returns null, while the reader is closed in every case.
			bufferedReader = new BufferedReader(new FileReader(new File(System.getProperty("wifi.arp_table", arpPath))));
			
			return readArpLines(bufferedReader);
		} catch (Exception e) {
			return null;
		} finally {
			closeQuietly(bufferedReader);
		}
	}
	
	/**
	 * Drops lines starting with IP, which is the column header, and returns the lines read so far
	 * if reading fails partway.
	 */
	private static List<String> readArpLines(BufferedReader bufferedReader){
		List<String> data = new ArrayList<String>();
		try {
			while (true) {
				final String line = bufferedReader.readLine();              
				if (line == null)                  break;              
				if (!line.startsWith("IP")){
					data.add(line);
				}
			}
		} catch (IOException e) {
			return data;
		}
		return data;
	
	}
	
	/**
	 * the current Bssid is equal to BasicCredentials's password, return true
	 */
	public static boolean isBssidConnected(Context context, BasicCredentials info){
		try{
			WifiManager connManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo mWifi = connManager.getConnectionInfo();
	        if(mWifi != null && info != null){                    
				String password = mWifi.getBSSID();
	            if(TextUtils.isEmpty(info.getPassword())||!info.getPassword().equals(password))
	                return false;
	            else {
	                return true;
	            }
	        }
	    }catch(Exception e){

	    }
	    return false;
	}
	
	/**
	 * the current SSID is equal to TokenCredentials's token, return true
	 */
	public static boolean isSsidConnected(Context context, TokenCredentials info){
		try{
			WifiManager connManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo mWifi = connManager.getConnectionInfo();          

		    if(mWifi != null && info != null){               
		    	String ssid = mWifi.getSSID();
		    	// Matches the SSID as returned, or the returned SSID wrapped in double quotes; a
		    	// null token throws inside the try and gives false.
		    	if(info.getToken().equals(ssid) || info.getToken().equals("\""+ssid+"\""))
		    		return true;
		    	else
		    		return false;
		    }
		}catch(Exception e){}
		return false;
	}
	/**
	 * Looks for the connected Wi-Fi network among all networks.
	 * @param context
	 * @return The network corresponding to the Wi-Fi one
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Network getWifiNetwork(Context context) {
		Network network = null;
		ConnectivityManager reqConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);


		if (reqConnMgr != null) {
			Network[] allNetworks = reqConnMgr.getAllNetworks();
			if (allNetworks != null) {
				for (Network curNetwork : allNetworks) {
					if (curNetwork != null) {
						NetworkInfo networkInfo = reqConnMgr.getNetworkInfo(curNetwork);
						if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
							if(networkInfo.isConnected()) {
								network = curNetwork;
                                break;
							}
						}
					}
				}
			}
		}

		return network;
	}

	private static void closeQuietly(BufferedReader bufferedReader) {
		if (bufferedReader!=null) {
			try {
				bufferedReader.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * execute cmd and return its output lines
	 * @param cmd
	 * @return the output lines, or null on failure
	 */
	public static String[] execCommand(String cmd){
		try {
			Process process = Runtime.getRuntime().exec(cmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			List<String> list = new LinkedList<String>();
			String line;
			while((line=reader.readLine()) != null){
				list.add(line);
			}

			return list.toArray(new String[list.size()]);
		} catch (Exception e) {
		}
		
		return null;
	}

	/**
	 * Check if wifi is connected.
	 * @param context
	 * @return True if connected.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = mConnectivity.getActiveNetworkInfo();
		if(mWifi!=null&&mWifi.getType() == ConnectivityManager.TYPE_WIFI&&mWifi.isConnected()){
			return true;
		}
		return false;
	}
	
	/**
	 * Needs both ACCESS_WIFI_STATE and ACCESS_NETWORK_STATE for this process; the first result,
	 * granted or not, is reused for the rest of the process.
	 */
	public static boolean hasAccessWifiStatePermission(Context context) {
    	if (accessWifiStateGrant == PermissionGranted.Granted) {
			return true;
		}else if(accessWifiStateGrant == PermissionGranted.NoPermission){
			return false;
		}
		
	  	boolean granted = false;
    	
	  	if ((context.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) &&
    			(context.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED)) {
    		granted = true;
    	}
	  	
	  	if (granted) {
	  		accessWifiStateGrant = PermissionGranted.Granted;
	  	} else {
	  		accessWifiStateGrant = PermissionGranted.NoPermission;
	  	}
    
    	Log2.debug("WifiUtils","permission granted ? " + granted);
    	
    	return granted;  
    }
    
    /**
     * Checks CHANGE_WIFI_STATE once per process and caches the result the same way, so a later
     * change in the grant is not seen.
     */
    public static boolean hasChangeWifiStatePermission(Context context) {
    	if (changeWifiStateGrant == PermissionGranted.Granted) {
			return true;
		} else if(changeWifiStateGrant == PermissionGranted.NoPermission){
			return false;
		}
	  	boolean granted = false;
	  	
	  	if (context.checkPermission(Manifest.permission.CHANGE_WIFI_STATE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
    		granted = true;
    	}
	  	
	  	if (granted) {
	  		changeWifiStateGrant = PermissionGranted.Granted;
	  	} else {
	  		changeWifiStateGrant = PermissionGranted.NoPermission;
	  	}
    
	  	Log2.debug("WifiUtils","permission granted ? " + granted);
	  	
    	return granted;  
    }
}
