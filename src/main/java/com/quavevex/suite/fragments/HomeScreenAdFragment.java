/*
 * Shows an in-app ad in the home-screen status area once the monetization config allows it.
 * onCreate reads the placement id, starts listening to the "Monetization.bin" preferences and, if
 * ads should display, starts a background load through AdMediator with this fragment as listener.
 * Both ad callbacks lead to updateFragment, which renders and shows the area on the UI thread, or
 * hides it when there is no ad or ads are no longer displayed. The view starts hidden, a later
 * CONFIG_LOADED=true preference change starts another load, and license changes can only hide the
 * area.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.admediation.AdLoader;
import com.zenrivio.admediation.AdMediator;
import com.zenrivio.admediation.views.AdRenderer;
import com.zenrivio.admediation.views.AdViewFactory;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.component.MonetizationAdsConfig;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.license.ComponentRegistrar;

public class HomeScreenAdFragment extends StatusFeatureFragment implements SharedPreferences.OnSharedPreferenceChangeListener, AdLoader.AdListener {

	private static final String TAG = "HomeScreenAdFragment";
	/**
	 * Resolved from resources in onCreate and read by loadAd on a worker thread, so no load may
	 * start before onCreate sets it.
	 */
	private String adPlacementId;

	private void loadAd() {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Prepared to loadAd.");
		}
		// The mediator is built and asked to load on a TaskExecutor thread, and its result comes
		// back through onAdLoaded or onAdFailed on this fragment.
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				AdLoader adloader = new AdMediator(getContext());
				adloader.setListener(HomeScreenAdFragment.this);
				adloader.loadAd(adPlacementId, 3, false);
			}
		});

	}

	private void registerPrefListener() {
		// Uses the same file name as unregisterPrefListener, because the listener registered in
		// onCreate is only removed if both calls name the same preferences.
		SharedPreferences pref = getContext().getSharedPreferences("Monetization.bin",
				Context.MODE_PRIVATE);
		pref.registerOnSharedPreferenceChangeListener(this);
	}

	private void unregisterPrefListener() {
		SharedPreferences pref = getContext().getSharedPreferences("Monetization.bin",
				Context.MODE_PRIVATE);
		pref.unregisterOnSharedPreferenceChangeListener(this);
	}

	private void hideAd() {
		setStatusVisibility(View.GONE);
	}

	private void showAd() {
		setStatusVisibility(View.VISIBLE);

	}

	private void updateFragment(final Ad ad) {
		if(Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "updateFragment get called.");
		}
		Activity activity = getActivity();
		// Ad callbacks can arrive at any point in the lifecycle, so nothing is done while the
		// fragment is detached or has no view to render into.
		if(activity == null || this.getView() == null){
			return;
		}
		// The display config is checked again when the result arrives, so a change after the load
		// started hides the area instead of rendering. The null ad passed by onAdFailed also hides
		// it.
		if (shouldShowAd(activity) && ad != null) {
			// Rendering touches views, so it is posted to the UI thread, and the view is fetched
			// again there. The cast requires the loaded Ad to be an AdInfoImpl.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AdRenderer adRenderer = new AdViewFactory();
					ViewGroup adsView = (ViewGroup) getView();
					adRenderer.render(getContext(), adsView, adsView, (AdInfoImpl) ad, "1", null);
					showAd();
				}
			});
		} else {
			hideAd();
		}
	}

	private boolean shouldShowAd(Context context) {
		return MonetizationAdsConfig.HOME_SCREEN_ADS.isDisplayed(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adPlacementId = getResources().getString(com.zenrivio.resources.ResourceIds.StringRes.ad_placement_id_inapp_home_screen);
		// Registered before the display check, so a later CONFIG_LOADED change is seen even when
		// ads are off at creation.
		registerPrefListener();
		final boolean shouldShowAd = shouldShowAd(getContext());
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "shouldShowAd:" + shouldShowAd);
		}

		if (shouldShowAd) {
			loadAd();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The area stays hidden until updateFragment has a loaded ad to show.
		hideAd();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterPrefListener();
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		layoutResId = com.zenrivio.resources.ResourceIds.LayoutRes.ad_inapp_home_screen_layout;
	}

	@Override
	protected void onStatusVisibilityChanged(int visibility) {
		if (Log2.isLoggable(TAG, Log.INFO)) {
			Log2.info(TAG, "Ad visibility changed. visible -> " + (visibility == View.VISIBLE));
		}
	}

	@Override
	public void onLicenseChanged() {
		super.onLicenseChanged();
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "onLicenseChanged, Sub type:" + new ComponentRegistrar(getActivity()).getSubscriptionType());
		}
		// A license change never starts a load. Showing the area again waits for a CONFIG_LOADED
		// change or a new onCreate.
		if(!shouldShowAd(getContext())) {
			hideAd();
		}

	}

	@Override
	public void onAdFailed(String placementId, AdError adError) {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "ads loading onError: " + adError.toString());
		}
		updateFragment(null);
	}

	@Override
	public void onAdLoaded(Ad ad) {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Ad loaded:" + ad);
		}
		updateFragment(ad);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "onSharedPreferenceChanged, key=" + key);
		}
		// A load starts only when CONFIG_LOADED turns true and ads should display. Other keys, and
		// the value false, are ignored, and each qualifying change starts a new load.
		if ("CONFIG_LOADED".equals(key)) {
			if (sharedPreferences.getBoolean(key, false)) {
				if (shouldShowAd(getContext())) {
					loadAd();
				}
			}
		}
	}
}
