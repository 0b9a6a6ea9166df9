package com.ixsarix.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.command.Command;
import com.lorberia.service.WearableListenerRegistry;

import java.util.ArrayList;

/**
 * Sends one line, "cid,lac,mcc,mnc,lat,lon,acc", to every wearable listener, e.g.
 * "42,7,310,260,51.5,-0.12,20.0". A null field appears as the text "null".
 */
public class LocationUtil {

    private Context context;

    private static final String TAG = LocationUtil.class.getSimpleName();

    private LocationInfo locationInfo = null;
    public LocationUtil(Context context) {
        this.context = context;
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG,"LocationUtil constructor");
        }
    }
    private void notifyWearables(String wearableResult)
    {
        ArrayList<WearableListenerRegistry.EventListener> listeners = WearableListenerRegistry.getInstance(context).getListeners();
        if (!listeners.isEmpty())
        {
            for (WearableListenerRegistry.EventListener wherableListener : listeners)
            {
                wherableListener.onMessage(wearableResult);
            }
        }
    }

    /**
     * Message 1 is the 30-second timeout. It detaches from LocationInfo and reports whatever the
     * static fields hold by then.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Tracer.d(TAG, " ----------- Dismissed Location from Location Managers" +  locationInfo );
                if (locationInfo != null) {
                    locationInfo.setLocationUtil(null);
                }
                LocationUtil.this.reportLocation();
            }
        }
    };

    /**
     * Always returns "". With location off, it reports at once with cell data only.
     */
    public String start() {
        if (null == locationInfo) {
            locationInfo = new LocationInfo(context);
        }
        if (locationInfo.isLocationEnabled() == false) {
            reportLocation();
        } else {
            locationInfo.setLocationUtil(this);
            locationInfo.requestLocation(Command.Direction.WEARABLES);
            handler.sendEmptyMessageDelayed(1, 30000);
        }
        return "";

    }

   public void reportLocation() {
       // Cancels the pending timeout so a fix that arrives in time is not reported a second time.
       handler.removeMessages(1);
       StringBuilder strbuild = new StringBuilder(100);
       String mcc = LocationInfo.mcc;
       String mnc = LocationInfo.mnc;
       String lac = LocationInfo.lac;
       String cid = LocationInfo.cid;
       String lat = LocationInfo.latitude;
       String lon = LocationInfo.longitude;
       String acc = LocationInfo.accuracy;
       if (Tracer.isLoggable(TAG, Log.DEBUG)) {
           Tracer.d(TAG, "Mcc "+ mcc + "||Mnc "+ mnc+ "||Lac "+ lac+ "||Cid "+ cid + "||Lat "+ lat + "||Lon "+lon + "||Accuracy "+acc);
       }
       strbuild.append(cid).append(",");
       strbuild.append(lac).append(",");
       strbuild.append(mcc).append(",");
       strbuild.append(mnc).append(",");
       strbuild.append(lat).append(",");
       strbuild.append(lon).append(",");
       strbuild.append(acc);
       notifyWearables(strbuild.toString());
    }
}
