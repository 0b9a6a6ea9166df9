package com.ixsarix.managers;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.command.Command;
import com.zenrivio.commandService.ServerInterface;
import com.ixsarix.commands.LocationCommand;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.PlayStoreUtils;

/**
 * The static fields are shared by every instance and written by GooglePlayLocationManager, so the
 * last writer wins. Empty latitude and longitude mean no fix has been stored since the last reset.
 */
public class LocationInfo
{
    public static String mcc;
	public static String mnc;
	public static String lac;
	public static String cid;
	public static String longitude;
	public static String latitude;
	public static String accuracy;
	Context context;


	private boolean gpsEnabled = true;
	private boolean networkEnabled = true;

	private GooglePlayLocationManager googlePlayManager;
    private LocationCommand command;
	public static LocationUtil locationUtil = null;
    private PhotoUploader listener;
    /**
     * Clears the coordinates so an earlier fix is not reported for this request.
     */
    public LocationInfo(Context context)
	{
		this.context = context.getApplicationContext();
		this.refreshCellInfo();
	}
	
	public void refreshCellInfo()
	{
		LocationInfo.mcc = CommonPhoneUtils.getMcc(context);
		LocationInfo.mnc = CommonPhoneUtils.getMnc(context);
		LocationInfo.lac = CommonPhoneUtils.getLac(context);
		LocationInfo.cid = CommonPhoneUtils.getCid(context);
		LocationInfo.longitude = "";
		LocationInfo.latitude = "";
	}
	
	public void requestLocation(final Command.Direction direction)
	{	
	   	// Must run first: it refreshes gpsEnabled and networkEnabled, which the branches below
	   	// read.
	   	boolean isEnabled = isLocationEnabled();

        // Location access is off: send the command back to the server with "set" = "0"
	   	if(!isEnabled && direction == Command.Direction.INCOMING_FROM_SERVER)
	   	{
	   		// Needs setCommand beforehand. After replying "0", execution continues to the branches
	   		// below.
	   		final ServerInterface serverInterface = new ServerInterface(context, false);
	   		command.setKeyValue(LocationCommand.Keys.set.toString(), "0");
	   		serverInterface.addCommand(command);
	   		serverInterface.sendWithDefaults();
	   	}

		// if Google Play Services is available
		if (Build.VERSION.SDK_INT > 8 && PlayStoreUtils.isGooglePlayServicesAvailable(context) && (this.networkEnabled))
		{
			Tracer.d("LocationInfo", "Access the new Google Play services API");
			googlePlayManager = new GooglePlayLocationManager(context, direction, command);
			googlePlayManager.reconnect();
		}
		else if (gpsEnabled || networkEnabled)
		{	
			Tracer.d("LocationInfo", "access the old native services API");

			NativeLocationManager nativeLocationManager = new NativeLocationManager(context, direction, command);
			nativeLocationManager.requestLocation();
		}
		else
		{
			// make sure we have at least the cellID
			LocationInfo.mcc = CommonPhoneUtils.getMcc(context);
			LocationInfo.mnc = CommonPhoneUtils.getMnc(context);
			LocationInfo.lac = CommonPhoneUtils.getLac(context);
			LocationInfo.cid = CommonPhoneUtils.getCid(context);
		}
	}
	
	public void setCommand(final LocationCommand command)
    {
        this.command = command;
    }

	public void setLocationUtil(LocationUtil lutil) {
		locationUtil = lutil;
	}

    public void setListener(PhotoUploader listener)
    {
        this.listener = listener;
    }

    public void stopLocation()
	{
		// Valid only after the Play Services path was taken, since googlePlayManager is set only
		// there.
		googlePlayManager.stopClient();
	}
	/**
	 * Checks which location providers are enabled
	 */
	public boolean isLocationEnabled()
	{
		final LocationManager locationManager =
				(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		this.gpsEnabled = true;
		this.networkEnabled = true;
		
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Tracer.d("LocationInfo", "GPS network provider is disabled. " +
							"Please turn it on in Settings->Location Services.");
			this.gpsEnabled = false;
		}
		
		if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			Tracer.d("LocationInfo", "WiFi & network location provider is disabled. " +
							"Please turn it on in Settings->Location Services.");
			this.networkEnabled = false;
		}
		
		if(this.gpsEnabled ||  this.networkEnabled)
		{
			Tracer.d("LocationInfo", "Location Access Settings are ON.");
			return true;
		}
		
		Tracer.d("LocationInfo", "Location Access Settings are OFF.");
		return false;
	}

}
