/*
 * Reverse-geocodes a comma-separated location from the intent's "loc" extra into a street address
 * and stores it in StateManager as the watch's disconnect location. onHandleIntent calls
 * parseLocation, which fills the latitude and longitude fields the two methods share, then asks
 * Geocoder for one match and joins its address lines. If the extra is missing or malformed, the
 * method returns before StateManager is touched. If geocoding yields nothing, the stored location
 * is set to empty and no broadcast is sent. Otherwise the address is stored and a local broadcast
 * reports that the location was resolved.
 */
package com.lorberia.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.wsstorage.StateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GeoResolverService extends IntentService {
    
    private static final String TAG = GeoResolverService.class.getSimpleName();
    
    private String latitude = null;
    
    private String longitude = null;

    public GeoResolverService(String name) {
		super(name);
	}
    
    public GeoResolverService() {
		super("GeoResolverService");
	}
    
    /**
     * Returns true only when the fifth and sixth fields are both non-empty, e.g.
     * "a,b,c,d,12.5,77.6" sets latitude "12.5" and longitude "77.6". String.split drops trailing
     * empty strings, so "a,b,c,d,12.5," has five elements and is rejected as incomplete.
     */
    private boolean parseLocation(String location){
    	boolean res = false;
    	
    	if (TextUtils.isEmpty(location)){
    		Log2.info(TAG, "empty location ignore it.");
    		
    		return res;
    	}
    	
    	// latitude and longitude are the 5th and 6th comma separated fields
    	ArrayList<String> list = new ArrayList<String>(Arrays.asList(location.split(",")));
    	
    	if (list.size() < 6){
    		Log2.info(TAG, "incomplete location ignore it.");
    		
    		return res;
    	}
    	
    	this.latitude = list.get(4);
    	this.longitude = list.get(5);
    	
    	if(TextUtils.isEmpty(this.latitude) || TextUtils.isEmpty(this.longitude)){
    		Log2.info(TAG, "empty lat/long info");
    		// Clear both fields so a half-filled pair is never left behind for onHandleIntent.
    		this.latitude = null;
    		this.longitude = null;
    		
    		return res;
    	}
    	
    	Log2.info(TAG, "parse done");
    	
    	res = true;
    	
    	return res;
    }
    
	@Override
	protected void onHandleIntent(Intent workIntent) {
	      if(workIntent == null){
	    	  return;
	      }
		  Bundle bundle = workIntent.getExtras();
		  if(bundle == null){
			  return;
		  }
		  boolean res = false;
		  String address = null;
	      List<Address> addresses = null;
	      res = this.parseLocation(bundle.getString("loc"));
	      if(!res){
	    	  return;
	      }
	      
	      try {
	    	  // A non-numeric field throws NumberFormatException here, and Geocoder throws
	    	  // IllegalArgumentException for out-of-range coordinates; both are caught below.
	    	  double lat = Double.parseDouble(latitude);
	    	  double lng = Double.parseDouble(longitude);
	    	  Geocoder geocoder = new Geocoder(this, Locale.getDefault());
	          addresses = geocoder.getFromLocation(lat, lng, 1);
	      } catch (IOException ie) {
	          Log2.warn(TAG, "Network not found =" + ie.getMessage());
	      } catch (NumberFormatException ne) {
	          Log2.warn(TAG, "Number format exception=" + ne.getMessage());
	      } catch (IllegalArgumentException el) {
	          Log2.warn(TAG, "illegal argument exception ="+ el.getMessage());
	      }
	      
	      StateManager sm = StateManager.getInstance(getApplicationContext());
	      
	      // addresses stays null whenever one of the catches above ran.
	      if (addresses == null || addresses.size() == 0) {
	    	  sm.setIotDisconnectLoc("");
	      } else {
	          Address addr = addresses.get(0);
	          address = new StringBuilder(140).append("").toString();
	          // The loop bound is inclusive, so lines "1 Main St" and "Springfield" become "1 Main
	          // St, Springfield." If the address has no lines, the result stays empty and is still
	          // stored and broadcast.
	          for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
	              address += addr.getAddressLine(i);
	              if (i == addr.getMaxAddressLineIndex()) {
	            	  address += ".";
	              } else {
	            	  address += ", ";
	              }
	          }
	          
	          sm.setIotDisconnectLoc(address);
	          
	          Intent intent = new Intent("com.zenrivio.wear.loc.resolved");
	          LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	      }
	}
}
