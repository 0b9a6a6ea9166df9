package com.zenrivio.ads;

import android.content.Context;
import android.util.Log;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdMediator;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.monetization.AdStateObservable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class acts as a cache for Ads
 * @see Ad
 * @see AdLoader.AdLoadRequest
 *
 */
public class AdLoader
{
	private final String tag = AdLoader.class.getSimpleName();

	private static AdLoader instance = new AdLoader();
	private HashMap<String, Object> loadedAds = new HashMap<String, Object>();
	private Context context;
	private ArrayList<String> pendingIds = new ArrayList<String>();

	private AdLoader() {

	}

	public static AdLoader getInstance() {
		return instance;
	}

	/**
	 * remove and return  ad from the cache
	 * @param context
	 * @param placementId placement ID
	 * @return successfully loaded ad else returns NULL
	 */
	public Ad takeAd(Context context, String placementId) {
	    Ad ad = null;
	    // get then remove, so each cached ad is handed out at most once; null when nothing is
	    // cached.
	    if(loadedAds != null) {
	        ad = (Ad) loadedAds.get(placementId);
	        loadedAds.remove(placementId);
	    }
        return ad;
	}

    /**
     * Initiate an ad load request
     * @param context
     * @param placementId placement id
     * @param placementHeight
     * @return TRUE if the request was initiated else returns FALSE.
     */
	public boolean loadAds(Context context, String placementId, int placementHeight) {
		this.context = context;
		if (Log2.isLoggable(tag, Log.DEBUG)) {
			Log2.debug(tag, "Load Ad");
		}

		if (context == null) {
			throw new NullPointerException("Context is null in loadAds");
		}

		boolean requested = false;

		// While a request for this id is pending, no new request is made and false is returned.
		if (isPending(placementId)) {
			if (Log2.isLoggable(tag, Log.DEBUG)) {
				Log2.debug(tag, "Request List contains placement id");
			}
		} else {
			AdLoadRequest request = createRequest(context, placementId, placementHeight);
			requested = true;
			request.load();
		}
		return requested;
	}

	/**
	 * 
	 * @return true if the AdLoader has an ad under negotiation
	 */
	public boolean isPending(String placementId) {
		return (pendingIds != null && pendingIds.contains(placementId));
	}

    /**
     * create a load request for the placementId and placementHeight supplied
     * @param context 
     * @param placementId
     * @param placementHeight
     * @return AdLoadRequest
     */
    public AdLoadRequest createRequest(Context context, String placementId, int placementHeight) {
        return new AdLoadRequest(context, placementId, placementHeight);
    }

	/**
	 * 
	 * @param placementId 
	 * @return true if the ad was found in the cache
	 */

	public boolean isLoaded(String placementId) {
		return (loadedAds != null ? loadedAds.containsKey(placementId) : false);
	}

	/**
	 * Represents an ad load request
	 *
	 */
	public class AdLoadRequest implements AdMediator.AdListener {

		private Context context;
		String placementId;
		int placementHeight;

		public AdLoadRequest(Context context, String placementId, int placementHeight) {
			this.context = context;
			this.placementId = placementId;
			this.placementHeight = placementHeight;
		}
		public void load() {
			// Removing any cached ad first means a cached ad is passed to onAdLoaded, which puts
			// it back and notifies observers, instead of asking the mediator again.
			Ad ad = takeAd(context, placementId);
			if (Log2.isLoggable(tag, Log.DEBUG)) {
				Log2.debug(tag, "Loading Ads ad = " + ad);
			}
			// The id is marked pending before the mediator is called, so loadAds refuses a second
			// request for it. It leaves the list in onAdLoaded or onAdFailed, or if the mediator throws.
			pendingIds.add(placementId);
			if (ad == null) {
				AdMediator mediator = new AdMediator(context);
				mediator.setListener(AdLoadRequest.this);
				try {
					mediator.loadAdWhenConfigured(placementId, placementHeight);
				} catch (Exception ex) {
				    pendingIds.remove(placementId);
				    if (Log2.isLoggable(tag, 3)) {
				        Log2.debug(tag, "Caught exception while loading ad.", ex);
    				}
				}
			} else {
				onAdLoaded(ad);
			}
		}

		@Override
		public void onAdLoaded(Ad ad) {
			if (Log2.isLoggable(tag, Log.DEBUG)) {
				Log2.debug(tag, "ON AD LOADED SUCCESS = " + ad.getPlacementId());
			}

			// The cache is keyed by the ad's own placement id rather than by the request's.
			loadedAds.put(ad.getPlacementId(), ad);
			pendingIds.remove(ad.getPlacementId());
			AdStateObservable.getInstance().notifyAdStateChanged();
		}
		@Override
		public void onAdFailed(String adPlacement, AdError error) {
			if (Log2.isLoggable(tag, Log.DEBUG)) {
				Log2.debug(tag, "ON AD LOADED ERROR" + error.getErrorMessage());
			}
			// This removes the request's placementId, not the adPlacement argument.
			pendingIds.remove(placementId);
			AdStateObservable.getInstance().notifyAdStateChanged();
		}
	}

}
