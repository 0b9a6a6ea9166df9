package com.zenrivio.csp.internal.base.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zenrivio.csp.internal.base.encoding.StringEncoder;
import com.zenrivio.csp.internal.base.enrollment.NetworkInfo2;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.constants.NetworkType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceUtils {
	/**
	 * Rewrites colons as hyphens and uppercases the result, e.g. "aa:bb:cc:dd:ee:ff" becomes
	 * "AA-BB-CC-DD-EE-FF". Other characters are copied unchanged, and null or empty input gives
	 * "NA".
	 */
	private static String normalizeMac(String mac){
		String normalizedMac = null;
		try{
			if(mac != null && !mac.isEmpty()){
				StringBuilder sbTmp = new StringBuilder();
				for(int i=0; i<mac.length(); i++){
					Character ch = mac.charAt(i);
					if(ch == ':'){
						sbTmp.append('-');
					}
					else{
						sbTmp.append(ch);
					}
				}
				normalizedMac = sbTmp.toString().toUpperCase();
			}
			else{
				normalizedMac = "NA";
			}
		}
		catch(Exception exception){
			normalizedMac = "NA";
		}
		return normalizedMac;
	}

	/**
	 * Normalizes the address, keeps its first nine characters and appends the encoding of the
	 * whole normalized address, e.g. "aa:bb:cc:dd:ee:ff" gives "AA-BB-CC-" plus
	 * encode("AA-BB-CC-DD-EE-FF"). Input of nine characters or fewer is returned normalized but
	 * not encoded, and null, empty input or any failure gives "NA".
	 */
	private static String abbreviateMac(String mac){
		String abvMac = null;
		try{
			if(mac != null && !mac.isEmpty()){
				String normalizedMac = normalizeMac(mac);
				// Keep the vendor prefix readable and encode the full address after it
				if(normalizedMac.length() > "11-22-bb-".length()){
					StringBuilder builder = new StringBuilder(normalizedMac.substring(0, "11-22-bb-".length()));
					builder.append(StringEncoder.encode(normalizedMac));
					abvMac = builder.toString();
				}
				else{
					abvMac = normalizedMac;
				}
			}
			else{
				abvMac = "NA";
			}
		}
		catch(Exception exception){
			abvMac = "NA";
		}
		return abvMac;
	}

	/**
	 * Splits an int into four bytes, least significant first, so InetAddress reads them in address
	 * order; e.g. 0x0101A8C0 yields {0xC0,0xA8,0x01,0x01}, which is 192.168.1.1.
	 */
	private static byte[] intToBytes(int x){
		byte b[] = new byte[4];
		b[0] = (byte) (x & 0xFF);
		b[1] = (byte) ((x >>> 8) & 0xFF);
		b[2] = (byte) ((x >>> 16) & 0xFF);
		b[3] = (byte) ((x >>> 24) & 0xFF);
		return b;
	}

	/**
	 * Joins the telephony id, serial and Android id with underscores and skips empty parts, then
	 * encodes the joined text. With no telephony id, for instance, the input is
	 * "SERIAL_ANDROIDID". A "NA" fallback from getSerial or getAndroidId is not empty, so it is
	 * included.
	 */
	private static String buildCompositeId(Context context) {
		StringBuilder builder = new StringBuilder();
		String idValue = getTelephonyDeviceId(context);
		if (!TextUtils.isEmpty(idValue)) {
			builder.append(idValue);
			builder.append("_");
		}
		idValue = getSerial();
		if (!TextUtils.isEmpty(idValue)) {
			builder.append(idValue);
			builder.append("_");
		}
		idValue = getAndroidId(context);
		if (!TextUtils.isEmpty(idValue)) {
			builder.append(idValue);
		}
		return StringEncoder.encode(builder.toString());
	}

	/**
	 * Returns null rather than "NA" when the service is missing or the call throws, which is why
	 * callers test the result with TextUtils.isEmpty.
	 */
	private static String getTelephonyDeviceId(Context context) {
		String imeiId = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null)
				imeiId = telephonyManager.getDeviceId();
		}
		catch (Exception exception) {
			imeiId = null;
		}
		return imeiId;
	}

	@SuppressWarnings("deprecation")
	private static boolean isExternalStorageMounted() {
		// Only the exact MEDIA_MOUNTED state counts, so a read-only mount returns false and the
		// callers report 0.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Free space in whole mebibytes, truncated; e.g. 4096-byte blocks × 262,144 available blocks =
	 * 1,073,741,824 bytes → 1024. API 18+ uses the long getters, and older releases widen the int
	 * getters to long before multiplying. Exceptions propagate to the callers, which turn them
	 * into 0 or "NA".
	 */
	@SuppressWarnings("deprecation")
	private static long getAvailableMb(File f) {
		StatFs stat = new StatFs(f.getPath());
		long bytesAvailable;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			long blockSize = stat.getBlockSizeLong();
			long availableBlocks = stat.getAvailableBlocksLong();
			bytesAvailable = blockSize * availableBlocks;
		}
		else {
			final long blockSize = stat.getBlockSize();
			final long availableBlocks = stat.getAvailableBlocks();
			bytesAvailable = blockSize * availableBlocks;
		}
		return bytesAvailable / (1024 * 1024);
	}

	/**
	 * Total capacity, computed like getAvailableMb; the product is taken before dividing, so
	 * truncation happens only once.
	 */
	@SuppressWarnings("deprecation")
	private static long getTotalMb(File f) {
		StatFs stat = new StatFs(f.getPath());
		long blockSize;
		long blockCount;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = stat.getBlockSizeLong();
			blockCount = stat.getBlockCountLong();
		}
		else {
			blockSize = stat.getBlockSize();
			blockCount = stat.getBlockCount();
		}

		return blockCount * blockSize / (1024 * 1024);
	}

	/**
	 * Returns whatever Build.SERIAL holds; "NA" is used only if reading it throws.
	 */
	private static String getSerial() {
		String serial = "NA";
		try {
			serial = android.os.Build.SERIAL;
		}
		catch (Exception localException) {
			serial = "NA";
		}
		return serial;
	}

	/**
	 * True only when the telephony service reports a CDMA radio; a missing service throws inside
	 * the try and gives false.
	 */
	public static boolean isCdmaPhone(Context context) {
		boolean result = false;
		try {
			int phoneType = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
				result = true;
			}
		}
		catch (Exception localException) {
		}
		return result;
	}

	/**
	 * "NA" appears only when the settings lookup throws; otherwise the stored value is returned as
	 * it is.
	 */
	private static String getAndroidId(Context context) {
		String androidId = "NA";
		try {
			androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception localException) {
			androidId = "NA";
		}
		return androidId;
	}

	/**
	 * name of the platform
	 */
	public static String getPlatformName() {
		return "Android";
	}

	/**
	 * package name of the application
	 */
	public static String getPackageName(Context context) {
		String packageName    = "NA";
		try{
			packageName = context.getPackageName();
		}
		catch (Exception e) {
			//do nothing
		}

		return packageName;
	}

	/**
	 * Scans the kernel ARP table, where each row has the IP in the first column and the hardware
	 * address in the fourth. It returns the MAC from the first row whose IP equals ip, provided
	 * that MAC has six colon-separated two-character groups. A malformed address on that row ends
	 * the search with null, and the header row never matches because its first token is not an
	 * address.
	 */
	private static String lookupArpMac(String ip) {
		if (ip != null) {
			BufferedReader arpReader = null;
			try {
				arpReader = new BufferedReader(new FileReader("/proc/net/arp"));
				String line;
				while ((line = arpReader.readLine()) != null) {
					String[] splitted = line.split(" +");
					if (splitted != null && splitted.length >= 4 && ip.equals(splitted[0])) { // Basic sanity check
						String mac = splitted[3];
						if (mac.matches("..:..:..:..:..:..")) {
							return mac;
						}
						// Only the first entry for the address is considered
						break;
					}
				}
			}
			catch (Exception e) {
				// Do nothing
			}
			finally {
				// Closing in finally releases the file on the early return and on exceptions as
				// well.
				if (arpReader != null) {
					try {
						arpReader.close();
					}
					catch (IOException e) {
						// Do nothing
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fills a NetworkInfo2 for the active connection. When nothing is connected or connecting, or
	 * any call throws, the new object is returned without any setter being called. A connected
	 * non-Wi-Fi link, or Wi-Fi that is still connecting, is recorded as DIRECT with empty strings.
	 */
	public static NetworkInfo2 getNetworkState(Context context) {
		NetworkInfo2 networkInfo2 = new NetworkInfo2();
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				NetworkInfo info = manager.getActiveNetworkInfo();
				if (info != null && info.isConnectedOrConnecting()) {
					NetworkType netType = NetworkType.DIRECT;
					String ipAddress = "";
					String macAddress = "";
					String bssidAddress = "";
					String ssid = "";

					// For connected Wi-Fi the network id is the DHCP gateway IP, the gateway MAC
					// is looked up in the ARP table for that IP, and the router MAC is the BSSID.
					// Each helper falls back to "NA" on its own.
					if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
						netType = NetworkType.WIFI;
						ipAddress = DeviceUtils.getGatewayIp(context);
						macAddress = DeviceUtils.getArpMacAddress(ipAddress);
						bssidAddress = DeviceUtils.getWifiBssid(context);
						ssid = DeviceUtils.getWifiSsid(context);
					}

					networkInfo2.setGatewayMac(macAddress);
					networkInfo2.setNetworkId(ipAddress);
					networkInfo2.setRouterMac(bssidAddress);
					networkInfo2.setSsid(ssid);
					networkInfo2.setType(netType);
				}
			}
		}
		catch (Exception exception) {
			// Do nothing
		}
		return networkInfo2;
	}

	public static String getDeviceType(Context context) {
		return isTablet(context) ? "tablet" : "mobile";
	}

	public static String getModel() {
		String model = "NA";
		try{
			model = android.os.Build.MODEL;
		}
		catch(Exception exception){
			model = "NA";
		}
		return model;
	}

	public static String getOsVersion() {
		String osVersion = "NA";
		try{
			osVersion = Build.VERSION.RELEASE;
		}
		catch(Exception exception){
			osVersion = "NA";
		}
		return osVersion;
	}

	/**
	 * Text before the first dot of the release string, e.g. "4.4.2" → "4" and "10" → "10"; null or
	 * failure gives "-1".
	 */
	public static String getOsMajorVersion() {
		String osMajorVersion   = "-1";
		try{
			String osVersion      = Build.VERSION.RELEASE;
			if(osVersion != null) {
				String[] ver    = osVersion.split("\\.");
				if (ver.length > 0) {
					if (ver[0] != null) {
						osMajorVersion = ver[0];
					}
				}
			}
		}
		catch(Exception exception){
			osMajorVersion = "-1";
		}
		return osMajorVersion;
	}

	/**
	 * Second dot-separated field, e.g. "4.4.2" → "4"; a one-field release such as "10" gives "-1".
	 */
	public static String getOsMinorVersion() {
		String osMinorVersion = "-1";
		try{
			String osVersion      = Build.VERSION.RELEASE;
			if(osVersion != null) {
				String[] ver    = osVersion.split("\\.");
				if (ver.length > 1) {
					if (ver[1] != null) {
						osMinorVersion = ver[1];
					}
				}
			}
		}
		catch(Exception exception){
			osMinorVersion = "-1";
		}
		return osMinorVersion;
	}

	/**
	 * Third field, e.g. "4.4.2" → "2"; a missing field gives "0", unlike the "-1" used for the
	 * minor version.
	 */
	public static String getOsPatchVersion() {
		String osPatch = "0";
		try {
			String osVersion      = Build.VERSION.RELEASE;
			if(osVersion != null) {
				String[] ver    = osVersion.split("\\.");
				if (ver.length > 2) {
					if (ver[2] != null) {
						osPatch = ver[2];
					}
				}
			}
		} catch (Exception localException) {
			osPatch = "0";
		}
		return osPatch;
	}

	/**
	 * Language and country joined by a hyphen, e.g. "en-US"; only the language, such as "en", when
	 * the default locale has no country.
	 */
	public static String getLocale() {
		String userLocale = "NA";
		try {
			userLocale = Locale.getDefault().getLanguage();
			String country = Locale.getDefault().getCountry();
			if (country.length() > 0) {
				userLocale += "-" + country;
			}
		}
		catch (Exception localException) {
			userLocale = "NA";
		}
		return userLocale;
	}

	public static String getTimeZoneName() {
		String timeZoneName = "NA";
		try {
			timeZoneName = TimeZone.getDefault().getDisplayName();
		}
		catch (Exception exception) {
			timeZoneName = "NA";
		}
		return timeZoneName;
	}

	public static long getUnixTimeSeconds(){
		long timeMillis = System.currentTimeMillis();
		long timeSec = timeMillis/1000;
		return timeSec;
	}

	public static String getUnixTimeString(){
		String timeSec = "0";
		try {
			timeSec = String.valueOf(getUnixTimeSeconds());
		} catch (Exception exception) {
			timeSec = "0";
		}
		return timeSec;
	}

	/**
	 * Offset of the default zone at the current instant in seconds, daylight saving included; e.g.
	 * +5:30 is 19,800,000 ms → "19800", and zones west of UTC are negative. A zero offset keeps
	 * "0".
	 */
	public static String getTimeZoneOffset(){
		String offsetSec = "0";
		try {
			// getOffset expects a date in milliseconds
			int offset = TimeZone.getDefault().getOffset(DeviceUtils.getUnixTimeSeconds() * 1000L);
			if(offset != 0) {
				long offsetLong = (long) offset / 1000L;
				offsetSec = String.valueOf(offsetLong);
			}
		} catch (Exception exception) {
			offsetSec = "0";
		}
		return offsetSec;
	}

	/**
	 * Adds the offset to the Unix seconds to give local wall-clock time as seconds since the
	 * epoch, e.g. 1000 plus "3600" gives "4600". Both parts pass through their string forms, and a
	 * parse failure gives "0".
	 */
	public static String getTimestampWithOffset() {
		String timestamp = "0";
		try {
			long unixTimeStamp = Long.parseLong(getUnixTimeString());
			long offset = Long.parseLong(getTimeZoneOffset());
			long finalTimeStampLong = unixTimeStamp + offset;
			timestamp = Long.valueOf(finalTimeStampLong).toString();
		} catch (Exception exception) {
			timestamp = "0";
		}
		return timestamp;
	}

	/**
	 * The UTC calendar only supplies the current instant; setting the formatter's zone to UTC is
	 * what makes the printed fields UTC. Output follows "yyyy/MM/dd HH:mm:ss.SSS", and failure
	 * keeps "NA".
	 */
	public static String getUtcTimestamp() {
		String utcTime = "NA";
		try {
			TimeZone utc = TimeZone.getTimeZone("UTC");
			Calendar calendar = Calendar.getInstance(utc);
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
			format.setTimeZone(utc);
			utcTime = format.format(calendar.getTime());
		} catch (Exception exception) {
			//Do nothing
		}
		return utcTime;
	}

	/**
	 * OS name
	 */
	public static String getOs(){
		return "android";
	}

	/**
	 * country
	 */
	public static String getCountry2(){
		// Returns the default locale's country code as it is, which can be empty.
		String country	= "NA";
		try {
			country = Locale.getDefault().getCountry();
		} catch (Exception exception) {
			//do nothing
		}
		return country;
	}

	public static long getDataAvailableMb() {
		long availableData = 0;
		try {
			availableData = getAvailableMb(Environment.getDataDirectory());
		}
		catch (Exception localException) {
			availableData = 0L;
		}
		return availableData;
	}

	/**
	 * Gives 0 both when external storage is not mounted and when the stat fails, so 0 alone does
	 * not tell these cases apart.
	 */
	public static long getExternalAvailableMb() {
		try {
			if (isExternalStorageMounted())
				return getAvailableMb(Environment.getExternalStorageDirectory());
		}
		catch (Exception localException) {
			return 0L;
		}
		return 0L;
	}

	public static long getDataTotalMb() {
		long dataTotal = 0;
		try {
			dataTotal = getTotalMb(Environment.getDataDirectory());
		}
		catch (Exception localException) {
			dataTotal = 0L;
		}
		return dataTotal;
	}

	/**
	 * Total external capacity in MB, with the same mount check and 0 fallback as
	 * getExternalAvailableMb.
	 */
	public static long getExternalTotalMbValue() {
		try {
			if (isExternalStorageMounted())
				return getTotalMb(Environment.getExternalStorageDirectory());
		}
		catch (Exception localException) {
			return 0L;
		}
		return 0L;
	}

	/**
	 * Unlike getExternalTotalMbValue, skips the mount check and formats "<n> MB"; only an
	 * exception gives "NA".
	 */
	public static String getExternalTotalMb() {
		String totalText = "NA";
		try {
			long totalMb = getTotalMb(Environment.getExternalStorageDirectory());
			totalText = totalMb + " MB";
		}
		catch (Exception localException) {
			totalText = "NA";
		}
		return totalText;
	}

	/**
	 * installed browser packages with their versions
	 */
	public static String getBrowserPackages(Context context) {
		// Queries every activity that handles VIEW of an http URL with default-category matching
		// and appends "package - versionName, " for each one, keeping the trailing ", ". When a
		// version lookup fails, only the package name is appended, with no separator. No matching
		// activities gives an empty string rather than "NA".
		String browserPackages      = "NA";
		PackageManager packageManager = null;
		List<ResolveInfo> resolveInfos = null;
		StringBuilder builder = new StringBuilder();
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String url = "http://www.google.com";
			intent.setData(Uri.parse(url));
			packageManager = context.getPackageManager();
			resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for(ResolveInfo rInfo: resolveInfos){
				builder.append(rInfo.activityInfo.packageName);
				try {
					PackageInfo pInfo = packageManager.getPackageInfo(rInfo.activityInfo.packageName, 0);
					String version = pInfo.versionName;
					builder.append(" - ");
					builder.append(version);
					builder.append(", ");
				} catch (PackageManager.NameNotFoundException e) {
					//Do nothing
				}
			}
			browserPackages = builder.toString();
		}
		catch(Exception exception) {
			browserPackages = "NA";
		}
		return browserPackages;
	}

	/**
	 * Repeats the getAvailableMb computation on external storage inline, with no mount check, and
	 * formats the result as "<n> MB".
	 */
	public static String getExternalAvailableMbText() {
		String totalText = "NA";
		long sdcardAvailableMb = 0L;
		try{
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				long blockSize = stat.getBlockSizeLong();
				long availableBlocks = stat.getAvailableBlocksLong();
				long bytesAvailable = blockSize * availableBlocks;
				sdcardAvailableMb = bytesAvailable / (1024 * 1024);
			}
			else {
				final long blockSize = stat.getBlockSize();
				final long availableBlocks = stat.getAvailableBlocks();
				final long bytesAvailable = blockSize * availableBlocks;
				sdcardAvailableMb = bytesAvailable / (1024 * 1024);
			}
			totalText = sdcardAvailableMb + " MB";
		}
		catch(Exception exception){
			totalText = "NA";
		}
		return totalText;
	}

	/**
	 * get default browser label and version
	 */
	public static String getDefaultBrowserInfo(Context context) {
		String browserInfo  =   "NA";
		try{
			Uri uri = Uri.parse("http://");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			PackageManager pm = context.getPackageManager();
			ResolveInfo rInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (rInfo != null) {
				String browserName = rInfo.activityInfo.packageName;
				try {
					PackageInfo pckg = pm.getPackageInfo(browserName,0);
					String appName = rInfo.loadLabel(pm).toString();
					String version = pckg.versionName;
					browserName = appName+"-"+version;
					browserInfo = browserName;
				} catch (PackageManager.NameNotFoundException e) {
					//Do nothing for error
				}
			}
		}
		catch(Exception exception){
			//Do nothing for error
		}
		return browserInfo;
	}

	public static String getGatewayIp(Context context) {
		// Gateway address from Wi-Fi DHCP info as dotted text; any exception, such as a missing
		// Wi-Fi service, keeps "NA".
		String ip = "NA";
		try{
			// Note: Return value is in Little Endian
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
			ip = InetAddress.getByAddress(intToBytes(dhcpInfo.gateway)).getHostAddress();
		}
		catch (Exception exception) {
			// do nothing
		}
		return ip;
	}

	public static String getArpMacAddress(String ip) {
		// A null from lookupArpMac, caused by no matching row, an unreadable table or a null ip,
		// becomes "NA" in abbreviateMac. An ip of "NA" matches no row.
		return abbreviateMac(lookupArpMac(ip));
	}

	public static String getWifiSsid(Context context) {
		String ssid = "NA";
		try{
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo 		= wifiManager.getConnectionInfo();
			String    rawSsid       = wifiInfo.getSSID();
			String    finalSsid     = rawSsid;
			// Drops the surrounding double quotes the platform puts around a plain SSID, e.g.
			// "\"Home\"" → Home; unquoted values are encoded unchanged.
			if (rawSsid.startsWith("\"") && rawSsid.endsWith("\"")) {
				finalSsid = finalSsid.substring(1, finalSsid.length() - 1);
			}
			ssid   = StringEncoder.encode(finalSsid);
		}
		catch (Exception exception) {
			// do nothing
		}
		return ssid;
	}

	public static String getWifiBssid(Context context) {
		String bssid = "NA";
		try{
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo 		= wifiManager.getConnectionInfo();
			String    rawBssid      = wifiInfo.getBSSID();
			// A null BSSID turns into "NA" inside abbreviateMac.
			bssid   = abbreviateMac(rawBssid);
		}
		catch (Exception exception) {
			// do nothing
		}
		return bssid;
	}

	public static String getLatitude(Context context) {
		String latitude = "NA";
		try{
			LocationManager mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			if(mLocationManager != null){
				try {
					// Reads the last fix cached by the network provider without asking for a new
					// one, so the value can be old; no cached fix or a SecurityException keeps
					// "NA".
					Location loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if(loc != null){
						latitude  = String.valueOf(loc.getLatitude());
					}
				} catch (SecurityException secException) {
					//Do nothing
				}
			}
		}
		catch(Exception exception){
			//do nothing
		}
		return latitude;
	}

	public static String getLongitude(Context context) {
		String longitude = "NA";
		try{
			LocationManager mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			if(mLocationManager != null){
				try {
					// Same cached network-provider fix as getLatitude, read in a separate call.
					Location loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if(loc != null){
						longitude = String.valueOf(loc.getLongitude());
					}
				} catch (SecurityException secException) {
					//Do nothing
				}
			}
		}
		catch(Exception exception){
			//do nothing
		}
		return longitude;
	}

	public static String getAltitude(Context context) {
		String altitude = "NA";
		try{
			LocationManager mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			if(mLocationManager != null){
				try {
					// Same cached network-provider fix as getLatitude, read in a separate call.
					Location loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if(loc != null){
						altitude = String.valueOf(loc.getAltitude());
					}
				} catch (SecurityException secException) {
					//Do nothing
				}
			}
		}
		catch(Exception exception){
			//do nothing
		}
		return altitude;
	}

	/**
	 * Joins latitude, longitude and altitude with commas, e.g. "12.97,77.59,0.0", and skips
	 * longitude or altitude when either is "NA". When latitude is "NA" the whole summary is "NA",
	 * whatever the other two values are.
	 */
	public static String getLocationSummary(Context context) {
		String latitude = getLatitude(context);
		String longitude = getLongitude(context);
		String altitude = getAltitude(context);
		StringBuilder locationSummary = new StringBuilder();
		if (latitude.equals("NA")) {
			locationSummary.append("NA");
		}
		else {
			locationSummary.append(latitude);
			if (!longitude.equals("NA")) {
				locationSummary.append(",");
				locationSummary.append(longitude);
			}
			if (!altitude.equals("NA")) {
				locationSummary.append(",");
				locationSummary.append(altitude);
			}
		}
		return locationSummary.toString();
	}

	public static String getHostName(){
		String host = "NA";
		try{

			// Calls Build's non-public static getString through reflection, so the receiver is
			// null. The "net.hostname" result is encoded, and a reflection failure or a null
			// result, which throws on toString, leaves "NA".
			Method m = Build.class.getDeclaredMethod("getString", String.class);
			m.setAccessible(true);
			host =  m.invoke(null, "net.hostname").toString();
			host = StringEncoder.encode(host);

		}
		catch(Exception exception){
			//do nothing
		}
		return host;
	}

	public static String getManufacturer() {
		String manufacturer = "NA";
		try {
			manufacturer = Build.MANUFACTURER;
		}
		catch (Exception localException) {
			manufacturer = "NA";
		}
		return manufacturer;
	}

	public static String getLocalIpAddress() {
		String ipAddress = "127.0.0.1";
		try{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface networkInterface = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && !(inetAddress instanceof Inet6Address)) {
						ipAddress = inetAddress.getHostAddress().toString();
					}
				}
			}
		}
		catch(Exception exception){
			ipAddress = "127.0.0.1";
		}
		return ipAddress;
	}

	/**
	 * Keeps only site-local addresses from every interface, each followed by ", ", and encodes the
	 * joined list. When no address qualifies, the text passed to encode is empty.
	 */
	public static String getLocalIpAddresses() {
		String localIps = "NA";
		try{
			StringBuilder builder = new StringBuilder();
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface networkInterface = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if(inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()) {
						// Filter link-local and loopback addresses.
						continue;
					}
					else if (!inetAddress.isSiteLocalAddress()){
						// Filter non-site-local address to only keep private ipv4/ipv6
						continue;
					}
					String ip = inetAddress.getHostAddress().toString();
					builder.append(ip + ", ");
				}
			}
			localIps = builder.toString();
			localIps = StringEncoder.encode(localIps);
		}
		catch(Exception exception){
			localIps = "NA";
		}
		return localIps;
	}

	public static String getCarrierName(Context context) {
		String carrierName = "Unknown";
		try {
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = manager.getNetworkOperatorName();
			// An empty operator name, such as with no network registration, is reported as
			// "Unknown", just like a failure.
			if(carrierName.isEmpty()){
				carrierName = "Unknown";
			}
		} catch (Exception localException) {
			carrierName = "Unknown";
		}
		return carrierName;
	}

	public static String getMccMnc(Context context) {
		String mccMnc = "Unknown";
		try {
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String mccMncText = manager.getNetworkOperator();
			if(!TextUtils.isEmpty(mccMncText)){
				// The operator string is the three-digit MCC followed by the MNC, and each part is
				// parsed separately; e.g. "310026" → 310 and 26 → "31026". Short or non-numeric
				// text throws and gives "Unknown".
				mccMnc = ""+Integer.parseInt(mccMncText.substring(0, 3)) + Integer.parseInt(mccMncText.substring(3)); // Remove leading zero(es)
			}
		} catch (Exception localException) {
			mccMnc = "Unknown";
		}
		return mccMnc;
	}

	/**
	 * This method and the next three return "NA" without inspecting the device.
	 */
	public static String getOsCpu(){
		return "NA";
	}

	public static String getOsCpuBits(){
		return "NA";
	}

	public static String getOsArchitecture(){
		return "NA";
	}

	public static String getOsBuild(){
		return "NA";
	}

	/**
	 * Height comes before width, e.g. "1920x1080" for a portrait 1080×1920 display.
	 */
	public static String getScreenResolution(Context context){
		String screenResolution = "NA";
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(displayMetrics);
			int height      = displayMetrics.heightPixels;
			int width       = displayMetrics.widthPixels;
			StringBuilder sbuilder = new StringBuilder();
			sbuilder.append(height);
			sbuilder.append("x");
			sbuilder.append(width);
			screenResolution = sbuilder.toString();
		} catch(Exception exception) {
			//Do nothing
		}
		return screenResolution;
	}

	public static String getScreenSizeInches(Context context){
		String screenInches = "NA";
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(displayMetrics);
			// Pixels divided by the physical dpi of each axis give inches, and int divided by
			// float is floating-point. E.g. 1080/480 = 2.25 and 1920/480 = 4, so √(5.0625 + 16) ≈
			// 4.589, which rounds to "4.6".
			double x = Math.pow(displayMetrics.widthPixels/displayMetrics.xdpi,2);
			double y = Math.pow(displayMetrics.heightPixels/displayMetrics.ydpi,2);
			double screenInchesInDouble = Math.sqrt(x+y);
			// Round screen size to one decimal place
			screenInches = "" + Math.round(screenInchesInDouble * 10) / 10.0;
		} catch(Exception exception) {
			//Do nothing
		}
		return screenInches;
	}

	/**
	 * Concatenates the text after the colon on every /proc/cpuinfo line containing capitalized
	 * "Processor", with no separator between matches. The match is case-sensitive, so lowercase
	 * "processor" lines are ignored here, and a missing file gives an empty string.
	 */
	public static String getCpuModelName(){
		String cpuModelName = "NA";
		try{
			StringBuilder cpuModelNameBuilder = new StringBuilder();
			File cpuInfoFile = new File("/proc/cpuinfo");
			if (cpuInfoFile.exists()) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(cpuInfoFile));
					String line;
					while ((line = br.readLine()) != null) {
						if (line.contains("Processor")) {
							int index = line.indexOf(":");
							if (index > 0 && index < line.length() ) {
								cpuModelNameBuilder.append(line.substring(index + 1).trim());
							}
						}
					}
					br.close();
				} catch (IOException e) {
					//Do nothing
				}
			}
			cpuModelName = cpuModelNameBuilder.toString();
		}
		catch(Exception exception){
			//do nothing
		}
		return cpuModelName;
	}

	/**
	 * Counts lines that contain lowercase "processor" and have a colon after position 0. A missing
	 * file gives "0", and a read error is logged and returns the count reached so far.
	 */
	public static String getCpuCoreCount(){
		String cpuCores = "NA";
		try {
			File cpuInfoFile = new File("/proc/cpuinfo");
			int coresNum = 0;
			if (cpuInfoFile.exists()) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(cpuInfoFile));
					String line;
					while ((line = br.readLine()) != null) {
						if (line.contains("processor")) {
							int index = line.indexOf(":");
							if (index > 0) {
								int lineLength = line.length();
								if (index < lineLength) {
									coresNum++;
								}
							}
						}
					}
				} catch (IOException e) {
					LogManager.error("DeviceUtils", e.getMessage());
				} finally {
					if (br != null) {
						br.close();
					}
				}
			}
			cpuCores = String.valueOf(coresNum);
		} catch (Exception e) {
			//Do nothing
		}
		return cpuCores;
	}

	public static String getBatteryStatus(Context context) {
		String batteryStatus = "NA";
		try{
			// Are we charging / charged?
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Passing a null receiver returns the current sticky battery intent without
			// registering anything, so nothing has to be unregistered later.
			Intent batteryStatusIntent = context.registerReceiver(null, ifilter);
			if (batteryStatusIntent == null) {
				batteryStatus = "NA";
			}
			else{
				// A missing EXTRA_STATUS defaults to -1, which falls to "Unknown".
				int status = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				switch(status){
					case BatteryManager.BATTERY_STATUS_CHARGING:
						batteryStatus = "Charging";
						break;
					case BatteryManager.BATTERY_STATUS_DISCHARGING:
						batteryStatus = "Discharging";
						break;
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
						batteryStatus = "Not charging";
						break;
					case BatteryManager.BATTERY_STATUS_FULL:
						batteryStatus = "Full";
						break;
					default:
						batteryStatus = "Unknown";
						break;
				}
			}
		}
		catch(Exception exception){
			batteryStatus = "NA";
		}
		return batteryStatus;
	}

	public static int getBatteryLevel(Context context) {
		int batteryLevel = -1;
		try{
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatusIntent = context.registerReceiver(null, ifilter);
			if (batteryStatusIntent != null) {
				// The raw level is not scaled against EXTRA_SCALE, so it is a percentage only when
				// that scale is 100; -1 when no intent or no extra is available.
				batteryLevel = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			}
		}
		catch(Exception exception){
			batteryLevel = -1;
		}
		return batteryLevel;
	}

	/**
	 * Reads the same Build.MODEL field as getModel.
	 */
	public static String getDeviceModel() {
		String deviceModel = "NA";
		try{
			deviceModel = android.os.Build.MODEL;
		}
		catch(Exception exception){
			deviceModel = "NA";
		}
		return deviceModel;
	}

	/**
	 * The context argument is not used; the value comes from Build.VERSION.SDK_INT.
	 */
	public static int getSdkInt(Context context) {
		int sdk = 0;
		try{
			sdk = Build.VERSION.SDK_INT;
		}
		catch(Exception exception){
			sdk = 0;
		}
		return sdk;
	}

	/**
	 * Uses the telephony id and falls back to the Android id when the first is null or empty. The
	 * encode call sits outside the try, so anything it throws reaches the caller.
	 */
	private static String getDeviceIdentifier(Context context) {
		String hashInput = null;
		try {
			hashInput   = getTelephonyDeviceId(context);
			if (TextUtils.isEmpty(hashInput)) {
				hashInput = getAndroidId(context);
			}
		}
		catch (Exception exception) {
			// Do nothing
		}
		return StringEncoder.encode(hashInput);
	}

	public static String getHashedDeviceId(Context context) {
		// A null context gives null without touching any system service.
		return context == null ? null : getDeviceIdentifier(context);
	}

	public static String getCompositeDeviceId(Context context) {
		// A null context gives null without touching any system service.
		return context == null ? null : buildCompositeId(context);
	}

	public static boolean isTablet(Context context) {
		boolean isTabletDevice = false;
		try{
			// If the device is not capable, it is reported as a tablet without further checks.
			boolean isNotTabCapable = !isTabletCapable(context.getApplicationContext());
			if(isNotTabCapable){
				isTabletDevice = true;
			}
			else{  // continue for detail check
				Configuration config = context.getResources().getConfiguration();
				if (Build.VERSION.SDK_INT >= 13) {
					// API 13+ counts a tablet when the smallest screen width is at least 600dp;
					// older releases compare the screen-size bucket, so LARGE and XLARGE count.
					isTabletDevice = config.smallestScreenWidthDp >= 600;
				}
				else {
					int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
					isTabletDevice = (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
				}
			}
		}
		catch(Exception exception) {
			//Do nothing
		}
		return isTabletDevice;
	}

	public static boolean isTabletCapable(Context context) {
		// Starts out true, and from API 7 takes the result of TelephonyChecker.hasTelephony; an
		// exception gives false.
		boolean isTabCapable = false;
		try{
			isTabCapable = true;
			if (getSdkInt(context) >= 7) {
				isTabCapable = TelephonyChecker.hasTelephony(context);
			}
		}
		catch (Exception localException) {
			isTabCapable = false;
		}
		return isTabCapable;
	}

	public static String getFormattedMacAddress(Context context) {
		String formattedMacAddress ="NA";
		try{
			String rawMacAddress = getRawMacAddress(context);
			// The raw address is logged at debug level before it is abbreviated.
			LogManager.debug("DeviceUtils", "The mac address of the device is: " + rawMacAddress + ".");
			// A null raw address, which getWifiMacFromInfo can return, throws here and leads to
			// "NA".
			if (rawMacAddress.compareTo("NA") != 0) {
				formattedMacAddress = abbreviateMac(rawMacAddress);
			}
		}
		catch(Exception exception){
			formattedMacAddress ="NA";
		}
		return formattedMacAddress;
	}

	public static String getRawMacAddress(Context context) {
		String macAddress = "NA";
		try{
			// API 23+ reads the wlan0 hardware address directly; earlier releases ask WifiInfo.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				macAddress = getWifiMacAddress();
			}
			else {
				macAddress = getWifiMacFromInfo(context);
			}
		}
		catch (Exception e) {
			macAddress = "NA";
		}
		return macAddress;
	}

	/**
	 * Stops at the first interface named wlan0, ignoring case, and writes each byte as two
	 * uppercase hex digits with a colon, then removes the last colon, e.g. "02:1A:...". Formatter
	 * treats a negative byte as unsigned, so 0xAB prints as "AB". No wlan0 interface or a null
	 * hardware address gives "NA".
	 */
	public static String getWifiMacAddress() {
		String mac = "NA";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (intf.getName().equalsIgnoreCase("wlan0")) {
					byte[] macAddressBytes = intf.getHardwareAddress();
					if (macAddressBytes == null) {
						mac = "NA";
					}
					else {
						StringBuilder macAddressStringBuilder = new StringBuilder();
						for (byte byteItem : macAddressBytes) {
							macAddressStringBuilder.append(String.format("%02X:", byteItem));
						}
						if (macAddressStringBuilder.length() > 0) {
							macAddressStringBuilder.deleteCharAt(macAddressStringBuilder.length() - 1);
						}
						mac = macAddressStringBuilder.toString();
					}
					break;
				}
			}
		}
		catch (Exception e) {
			mac = "NA";
		}
		return mac;
	}

	public static String getWifiMacFromInfo(Context context){
		String wifiMac = "NA";
		try{
			WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			// Returns WifiInfo's address as reported, which may be null; "NA" appears only when a
			// call throws.
			wifiMac = wifiInf.getMacAddress();
		}
		catch(Exception exception) {
			//Do nothing
		}
		return wifiMac;
	}
}
