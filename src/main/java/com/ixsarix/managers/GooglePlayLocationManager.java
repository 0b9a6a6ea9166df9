package com.ixsarix.managers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.command.Command;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.LocationCommand;
import com.ixsarix.utils.CommonPhoneUtils;

import java.text.DecimalFormatSymbols;

/**
 * Gets a fused location fix and writes it, with the cell ids, into the static LocationInfo fields.
 * It then hands the result on according to the direction. In the else branch of onConnectionFailed
 * it hands over to NativeLocationManager instead.
 */
public class GooglePlayLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = "GooglePlayLocationManager";
    Context context;
    private Command.Direction direction = Command.Direction.LOCAL;
    boolean updateRequested = false; 
    private LocationRequest locationRequest;
    ConfigManager configManager;
    private static final char decimalSeparator = (new DecimalFormatSymbols()).getDecimalSeparator();
    private GoogleApiClient apiClient;
    private LocationCommand command;
    /**
     * Minutes; converted with 60l * 1000 so the product is a long, e.g. 5 gives 300000 ms.
     */
    private long interval = 5;
    private PhotoUploader mugshotListener;
    private int retryCount=0;

    public GooglePlayLocationManager(final Context context, 
            final Command.Direction direction, final LocationCommand serverCommand)
    {
        init(context, direction);
        this.command  = serverCommand;
    }
    
    @Override
    public void onConnectionSuspended(int i)
    {
        Tracer.d(TAG, "Google Play Services is disconnected");
    }
    
    /**
     * Call only after init, which creates locationRequest. For example, 1 minute becomes 60000 ms.
     */
    public void requestLocationWithRetry(int intervalInMinutes, int maxRetry)
    {
        interval = intervalInMinutes;
        locationRequest.setInterval(interval * 60l * 1000);
        locationRequest.setNumUpdates(maxRetry);      
    }
    
    /**
     * Setup exceptions are only logged, which can leave locationRequest or apiClient null for
     * later calls.
     */
    public void init(Context context, Command.Direction direction)
    {
        this.context = context.getApplicationContext();
        configManager = ConfigManager.getInstance(this.context);
        this.direction = direction;
        
        try
        {
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(interval * 60l * 1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            this.updateRequested = false;
            Tracer.d(TAG, "Get new instance of Location Client ");
            this.apiClient = new GoogleApiClient.Builder(this.context, this, this)
                .addApi(LocationServices.API).build();
            this.apiClient.connect();
        }
        catch (Exception e)
        {
            Tracer.w(TAG, "Exception", e);
        }
    }
    
    private void stopLocationUpdates()
    {
        try
        {
            this.updateRequested = false;
            LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
        }
        catch (Exception e)
        {
            Tracer.w(TAG, "Unable to stop period updates", e);
        }
    }
    
    /**
     * Updates are stopped on the first fix only once the retry has run; before that, incoming
     * fixes keep arriving.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        Tracer.d(TAG, "Location has changed.");
        processLocation();
        if(retryCount>0)
        {
            if (Tracer.isLoggable(TAG, Log.DEBUG))
                Tracer.d(TAG, "Location change called.");
            if (null != apiClient && apiClient.isConnected()) stopLocationUpdates();
        }
    }
    
    /**
     * Succeeds if a fused fix exists or the cell LAC or CID is known. Coordinates are overwritten
     * only when there is a fix; otherwise the earlier static values stay. Cell ids are refreshed
     * every time.
     */
    private void processLocation()
    {
        Tracer.d(TAG, "Processing location.");
        boolean el = false;
        Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(this.apiClient);

        if (Tracer.isLoggable(TAG, Log.DEBUG))
            Tracer.d(TAG, "currentLocation " + currentLocation);

        if(currentLocation != null)
        {
            LocationInfo.latitude = currentLocation.getLatitude() + "";
            LocationInfo.longitude = currentLocation.getLongitude() + "";
            LocationInfo.accuracy = Float.toString(currentLocation.getAccuracy());
            Tracer.d(TAG, "getLocation called for GooglePlayLocationManager ");
            if (Tracer.isLoggable(TAG, Log.DEBUG))
                Tracer.d(TAG, "Google Play Services location data: Latitude = " + LocationInfo.latitude +
                        ", Longitude = " + LocationInfo.longitude +
                        ", Accuracy = " + LocationInfo.accuracy);
            el = true;
        }

        LocationInfo.mcc = CommonPhoneUtils.getMcc(context);
        LocationInfo.mnc = CommonPhoneUtils.getMnc(context);
        LocationInfo.lac = CommonPhoneUtils.getLac(context);
        LocationInfo.cid = CommonPhoneUtils.getCid(context);
        
        if(Tracer.isLoggable(TAG, Log.DEBUG))
        {
            String lacToLog = (TextUtils.isEmpty(LocationInfo.lac)) ? "(unknown)" : LocationInfo.lac;
            String cidToLog = (TextUtils.isEmpty(LocationInfo.cid)) ? "(unknown)" : LocationInfo.cid;

            Tracer.d(TAG,"Cell tower location data: LAC = " + lacToLog + ", CID = " +cidToLog);
        }

        if (el || !TextUtils.isEmpty(LocationInfo.lac) || !TextUtils.isEmpty(LocationInfo.cid)) 
        {
            // MUGSHOT, WEARABLES and INCOMING_PLAIN_TEXT stop the client after reporting. Every
            // other direction reports onLocationResult(0) and leaves the client running.
            switch (direction)
            {
                case MUGSHOT:
                    if (null != mugshotListener)
                        mugshotListener.onLocationReady();
                    stopClient();
                    break;
                case WEARABLES:
                    if (null != LocationInfo.locationUtil)
                        LocationInfo.locationUtil.reportLocation();
                    stopClient();
                    break;
                case INCOMING_PLAIN_TEXT:
                    if(null != command) command.sendLocationReply();
                    stopClient();
                    break;
                default:
                    if(null != command)
                        command.onLocationResult(0);
                    break;
            }
        }
        else
        {
            // retryCount is never reset in this class, so at most one retry is made. A second
            // empty result produces no callback at all.
            if(retryCount==0)
            {
                if(Tracer.isLoggable(TAG, Log.DEBUG))
                    Tracer.d(TAG, "current Location came null, trying it one more time ");
                retryCount++; //to avoid an infinite loop if oncurrentLocation remains null
                
                //one more time
                requestLocationWithRetry(1, 1);
                locationRequest.setExpirationDuration(30000);
                startLocationUpdates();
            }
        }
    }
    
    @Override
    public void onConnected(final Bundle dataBundle)
    {
        if (Tracer.isLoggable(TAG, Log.DEBUG))
            Tracer.d(TAG, "Google Play Services is connected. Update requested: " + this.updateRequested);
        // Updates asked for before the connection are started here. The last known location is
        // then read at once either way.
        if(this.updateRequested)
            startLocationUpdates();
        processLocation();
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        if (result.isSuccess())
        {
            processLocation();
        }
        else
        {
            if (Tracer.isLoggable(TAG, Log.DEBUG))
                Tracer.d(TAG, "Google Play Services Connection failed: " + result.getErrorCode());
            // fall back to the native location providers
            (new NativeLocationManager(context, direction, command)).requestLocation();
        }
    }
    
    public void startLocationUpdates()
    {
        try
        {
            // Set before the request, so that a request made before the connection is repeated in
            // onConnected.
            this.updateRequested = true;
            LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, this);
        }
        catch (Exception e)
        {
            Tracer.w(TAG, "Unable to start period updates", e);
        }
    }
    
    public void connectClient()
    {
        try
        {
            this.apiClient.connect();
        }
        catch (Exception e)
        {
            Tracer.w(TAG, "Unable to connect location client", e);
        }
    }
    
    public void reconnect()
    {
        if (Tracer.isLoggable(TAG, Log.DEBUG))
            Tracer.d(TAG, "Connect new Location Client " + this.apiClient);
        connectClient();
    }
    
    /**
     * Removes updates before ending the client; any exception is only logged.
     */
    public void stopClient()
    {
        try
        {
            if (this.apiClient.isConnected())
                stopLocationUpdates();
            this.apiClient.disconnect();
        }
        catch (Exception e)
        {
            Tracer.w(TAG, "Unable to stop location manager", e);
        }
    }

}
