/*
 * Watches URLs reported from browsers and rates each one, either through a local lookup cache or
 * an online query, then reacts to the risk. Medium and High ratings send the browser to a block
 * page and remove entries from its history. Low ratings feed a list of known safe URLs, newest
 * first, and the newest entry is handed to the block page builder. Every non-null rating also
 * bumps a statistics counter. One shared instance holds this state, and most public methods
 * synchronize on it. Network callbacks toggle a flag that turns checkUrl into a no-op while the
 * device is disconnected.
 */
package com.zenrivio.android.siteadvisor.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.browser.BrowserUtils;
import com.zenrivio.android.browser.SiteAdvisorLog;
import com.zenrivio.android.browser.WebSecurityStats;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.gti.GtiCallback;
import com.zenrivio.android.gti.GtiContent;
import com.zenrivio.android.gti.GtiRating;
import com.zenrivio.android.gti.GtiScorer;
import com.zenrivio.android.gti.blockpage.BlockPageUrlBuilder;
import com.zenrivio.android.gti.model.UrlRedirectRequest;
import com.zenrivio.android.gti.model.UrlRequest;
import com.zenrivio.android.gti.query.GtiQueryExecutor;
import com.zenrivio.android.gti.result.GtiError;
import com.zenrivio.android.gti.result.RatingResult;
import com.zenrivio.android.gti.storage.GtiConfig;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.android.mmssuite.SaSettings;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.android.salive.LookupCache;
import com.zenrivio.android.salive.urlfilter.WhiteList;
import com.zenrivio.android.ui.BrowserToastNotification;
import com.zenrivio.android.urldetection.browser.BaseBrowser;
import com.zenrivio.android.urldetection.browser.BrowserRegistry;
import com.zenrivio.utils.PackageUtils;

import java.util.LinkedList;
import java.util.List;

public class SiteAdvisorManager implements NetworkManager.NetworkObserver {
	
    private static final String TAG = "SiteAdvisorManager";
    /**
     * Suffix that addSafeUrl strips from the end of URLs before storing them.
     */
    private static final String URL_KEEP_ALIVE_REQ = "##";
    private static final String LAST_BROWSER_PKG_ATTR = "last_browser_pkgname";
    /**
     * Handed to the block page builder when no safe URL has been recorded yet.
     */
    private static final String DEFAULT_LAST_KNOWN_SAFE_URL = "http://www.google.com/";
    
    /**
     * Created lazily by getInstance and never reset here.
     */
    private static SiteAdvisorManager instance = null;
    private Context context;
    private Handler handler;
    /**
     * Read from the stored "toast" setting at construction; showToastActivity clears it, so the
     * toast shows once until it is re-enabled.
     */
    private boolean toastEnabled = true;
    /**
     * Updated by the network callbacks; while false, checkUrl returns immediately.
     */
    private boolean networkEnabled = true;
    private String scheme = null;
    /**
     * Newest first, no duplicates, at most 10 entries, guarded by this object's monitor.
     */
    private LinkedList<String> knownSafeUrls = new LinkedList<String>();
    private WebSecurityStats notifier = null;
    
    private SiteAdvisorManager(Context ctx) {
    	// Keeping the application context lets the singleton outlive the caller's Activity without
    	// holding a reference to it.
    	context = ctx.getApplicationContext();
        // Bound to the main looper, so history cleanup runs on the UI thread whatever thread
        // delivers ratings.
        handler = new Handler(Looper.getMainLooper());
        scheme = PackageUtils.getPackageUri(context).getScheme();
        SaSettings mmsAgent = SAStorageAgent.getInstance(ctx);
        toastEnabled = mmsAgent.getBoolean("toast", true);
        NetworkManagerDelegate networkAgent = new NetworkManagerDelegate(context);
		// Registers for any connectivity change; the callbacks arrive at onNetworkAvailable and
		// onNetworkLost.
		networkAgent.registerObserver(NetworkManager.Constraint.Any, this);
        notifier = new WebSecurityStats(context);
    }

    /**
     * Synchronized so concurrent first calls build only one instance; later calls ignore the
     * context argument.
     */
    public synchronized static SiteAdvisorManager getInstance(Context context){
    	if (instance == null)
    		instance = new SiteAdvisorManager(context);
    	return instance;
    }
    
    /**
     * Maps the risk to exactly one statistics counter. A rating outside High, Medium and Low
     * counts as failed when it is a RatingResult with a non-zero error type, and as unverified
     * otherwise.
     */
    private void notifyRating(GtiRating rating){
    	GtiRating.Risk risk = rating.getRisk();
    	if (risk == GtiRating.Risk.High){
    		notifier.incrementCount(WebSecurityStats.KEY_RISKY_COUNT, 1);
    	}else if (risk == GtiRating.Risk.Medium){
    		notifier.incrementCount(WebSecurityStats.KEY_SUSPICIOUS_COUNT, 1);
    	}else if (risk == GtiRating.Risk.Low){
    		notifier.incrementCount(WebSecurityStats.KEY_SAFE_COUNT, 1);
    	}else {
	        boolean hasError = false;
	        if (rating instanceof RatingResult){
	        	RatingResult result = (RatingResult) rating;
	        	GtiError error = result.getError();
	        	// an error type of 0 means no error
	        	hasError = (error != null && error.getType() != 0);
	        }
    		if (hasError){
    			notifier.incrementCount(WebSecurityStats.KEY_FAILED_COUNT, 1);
    		}else{
    			notifier.incrementCount(WebSecurityStats.KEY_UNVERIFIED_COUNT, 1);
    		}
    	}
    }
    
    /**
     * Callback target for online results. A null rating is only logged and not counted. Medium or
     * High blocks the page and drops its description from the safe list, Low adds the description,
     * and any non-null rating updates the statistics. The casts require every non-null rating to
     * be a RatingResult.
     */
    private void handleRating(GtiContent content, GtiRating rating, final BaseBrowser browser){
		
        if (rating == null) {
        	if(Log2.isLoggable(TAG, Log.DEBUG)){
        		Log2.debug(TAG, TAG + ", invalid response recieved for url: " + content.getUrl());
        	}
        } else {
        	if(Log2.isLoggable(TAG, Log.DEBUG)){
        		Log2.debug(TAG, content.getUrl()
						+ " rating is " + rating.getRisk());
        	}
            if ((rating.getRisk() == GtiRating.Risk.Medium) || (rating.getRisk() == GtiRating.Risk.High)) {
				notifyBrowserOfDetection((RatingResult)rating, browser, ((RatingResult)rating).getDescription());
				removeUnsafeUrl(((RatingResult)rating).getDescription());
            } else if (rating.getRisk() == GtiRating.Risk.Low ) {
				addSafeUrl(((RatingResult)rating).getDescription());
            }
            notifyRating(rating);
        }
    }
    
	
	/**
	 * Scorer for the online query. For a redirect chain it walks the URLs in order and returns 0
	 * at the first one that is whitelisted or already cached. If that cached rating is Medium or
	 * High, it blocks the browser first. Plain requests, and chains where no URL matches, return
	 * 1. A lookup that throws is ignored and the next URL is tried.
	 */
	private int checkUrlRatings(GtiContent content, final BaseBrowser browser){
		
		GtiRating rating = null;
		if(content instanceof UrlRedirectRequest){
			UrlRedirectRequest request = (UrlRedirectRequest) content;
			for(String url : request.getUrls()){
				if(isExcluded(url)){
					// excluded url, no online lookup
					return 0;
				}
				try {
					rating = LookupCache.lookup(context, url);
					if(rating != null){
						if((rating.getRisk() == GtiRating.Risk.Medium) || (rating.getRisk() == GtiRating.Risk.High) ) {
							notifyBrowserOfDetection((RatingResult) rating, browser, url);
						} 
						// already rated locally, no online lookup
						return 0;
					}
				}catch (Throwable th){}
			}
		}
		return 1;
		
	}
	
    
    
    private void  notifyBrowserOfDetection(RatingResult rating, final BaseBrowser browser, String url){
    	// The builder receives the newest safe URL, or the default when the list is empty; an
    	// empty result means nothing is opened or cleaned up.
    	String blockUrl = new BlockPageUrlBuilder(context).getBlockPageUrl(rating, getLastSafeUrl());
		if (!TextUtils.isEmpty(blockUrl)) {
			synchronized (this) {
				try {
					// If opening the block page fails, the error is logged, but the package is
					// still stored and the delayed cleanup is still scheduled.
					BrowserUtils.openBrowserUri(context, browser, blockUrl);
					browser.clearUrl(blockUrl);
				} catch (Exception e) {
					SiteAdvisorLog.logError("Unable to send intent to browser in onDetected", e);
				}
			
				setLastBrowserPackage(browser.getPackageName());
				closeBrowserAfterDelay(browser, blockUrl);
			}
			
			// Copied into a final local so the posted Runnable can capture it.
			final String lastUrl = url;
		
            
            // The detected URL is removed from browser history on the main thread right away,
            // while the block URL is removed after the delay.
            handler.post(new Runnable(){
	            @Override
	            public void run() {
	            	browser.removeHistory(lastUrl);
	            }
	        });
		}
    	
    }
    
    
    /**
     * Removes the given URL from browser history on the main thread 2500 ms after the call.
     */
    private void closeBrowserAfterDelay( final BaseBrowser browser,final String lastBrowserUrl){
		
    	handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				browser.removeHistory(lastBrowserUrl);
			}
		}, 2500);
	}
    
    /**
     * Returns an empty string when nothing has been stored yet.
     */
    private String getLastBrowserPackage(){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_BROWSER_PKG_ATTR, "");
	}

    private void setLastBrowserPackage(String pkgName){
    	// Null or empty package names are not stored, so the previous value survives.
    	if (!TextUtils.isEmpty(pkgName)){
        	SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(context);
        	pref.edit().putString(LAST_BROWSER_PKG_ATTR, pkgName).apply();
    	}
	}
    
	/**
	 * True only when an active network is in the CONNECTED state; having no active network, or any
	 * exception while querying, gives false.
	 */
	private boolean isNetworkConnected() { 
	    NetworkInfo.State netState = null;
		try{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			netState = ni == null ? NetworkInfo.State.DISCONNECTED : ni.getState();
		}catch(Exception ne){
			return false;
		}
	    return (netState != null && netState == NetworkInfo.State.CONNECTED);
	}
	
	private boolean isExcluded(String url){
		return WhiteList.getInstance(context).isWhiteListed(url);
	}
	private synchronized String getLastSafeUrl() {
		return knownSafeUrls.isEmpty() ? DEFAULT_LAST_KNOWN_SAFE_URL : knownSafeUrls.get(0);
	}
	
	/**
	 * False when url starts with the block or details page URL or appears inside either one, so
	 * addSafeUrl never stores those pages.
	 */
	private boolean isExternalUrl(String url){
		String blockUrl = GtiConfig.getInstance(context).getBlockUrl();
		String detailsUrl = GtiConfig.getInstance(context).getDetailsUrl();
    	return !url.startsWith(blockUrl) && !url.startsWith(detailsUrl) 
    				&& !blockUrl.contains(url)  && !detailsUrl.contains(url);
	}
	
	/**
	 * Starts the notification activity from a daemon thread, then clears toastEnabled so later
	 * checkUrl calls do not show it again. FLAG_ACTIVITY_NEW_TASK is needed because the context is
	 * the application context, not an Activity.
	 */
	private void showToastActivity(){
		Thread toastThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Intent safeBrowsingIntent = new Intent(context, BrowserToastNotification.class);
				safeBrowsingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				context.startActivity(safeBrowsingIntent);
            }
		}, "showSafeBrowsingActivity");
		toastThread.setDaemon(true);
		toastThread.start();
		setToastEnabled(false);
	}

	/**
	 * Returns the installed browser whose package matches the one saved at the last detection, or
	 * null when none was saved or that browser is no longer installed.
	 */
	public synchronized BaseBrowser findLastBrowser(){
		String lastBrowserPkgName = getLastBrowserPackage();
		if (!TextUtils.isEmpty(lastBrowserPkgName)){
			List<BaseBrowser> installedBrowsers = BrowserRegistry.getInstance(context).getInstalledBrowsers();
			for(BaseBrowser browser : installedBrowsers){
				if (lastBrowserPkgName.equals(browser.getPackageName()))
					return browser;
			}
		}
		return null;
	}
	
    public synchronized void addSafeUrl(String url) {
		if (url != null && isExternalUrl(url)) {
			for (;url.endsWith(URL_KEEP_ALIVE_REQ);) {
				url = url.substring(0, url.lastIndexOf(URL_KEEP_ALIVE_REQ) + 1);
			}
			while(knownSafeUrls.remove(url)); // remove duplicates if it exists
			knownSafeUrls.add(0, url);
			// keep at most 10 known safe urls
			for(; 10 < knownSafeUrls.size(); ) {
				knownSafeUrls.removeLast();
			}
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				SiteAdvisorLog.logVerbose("Setting Last KnowSafeURL : "+url);
			}
		}
	}
	
	/**
	 * Entry point for each visited URL. It returns early when offline or given null or empty
	 * input, and shows the toast if it is still enabled. It then skips the block page and
	 * whitelisted URLs. Finally it uses a cached rating directly or falls back to an online query,
	 * using checkUrlRatings as the scorer and handleRating as the result callback.
	 */
	public synchronized void checkUrl(String url, final BaseBrowser browser){
		
		if (!networkEnabled || url == null || url.equals("")) {
			return;
		}
		
		if (toastEnabled) {
			showToastActivity();
		}
		
		// The toast has already been shown by this point, even for block page or whitelisted URLs.
		if (url.startsWith(GtiConfig.getInstance(context).getBlockUrl()) || isExcluded(url))
			return;

		GtiRating result = null;
		
		try {
			// A cache lookup that throws is treated like a cache miss.
			result = LookupCache.lookup(context, url);
		} catch (Throwable th) {}
		
		Log2.debug(TAG, "Elist and Glist ?" + (result != null));
		if (result == null){
			GtiQueryExecutor queryTask = new GtiQueryExecutor(context);
			UrlRequest request = new UrlRequest(url);
			try {
				queryTask.query(request, new GtiScorer() {		
					@Override
					public int score(GtiContent content) {
						return checkUrlRatings(content, browser);
					}
				}, new GtiCallback() {
					@Override
					public void onStart() {
						
					}
					@Override
					public void onResult(GtiContent content, GtiRating rating) {
						handleRating(content, rating, browser);
					}
					@Override
					public void onFinish() {
						notifier.checkAndReport();
					}
				});
			} catch (Exception e) {
			}
		} else {
			// Cached ratings take the same branches as handleRating, except that the safe list
			// gets the visited URL rather than the rating description.
			if ((result.getRisk() == GtiRating.Risk.Medium) || (result.getRisk() == GtiRating.Risk.High) ) {
				notifyBrowserOfDetection((RatingResult) result, browser, url);
			} else if (result.getRisk() == GtiRating.Risk.Low ) {
				addSafeUrl(url);
			}
			notifyRating(result);
		}
	}
	
	public synchronized void  setToastEnabled (boolean enabled) {
		toastEnabled = enabled;
	}
	
	/**
	 * Scheme of the package URI captured in the constructor.
	 */
	public String getScheme2(){
		return scheme;
	}
	
	/**
	 * Removes every copy of url from the safe list; null is ignored.
	 */
	public synchronized void removeUnsafeUrl(String url) {
		if (url != null) {
			while(knownSafeUrls.remove(url)); // remove duplicates if it exists
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				SiteAdvisorLog.logVerbose("Unsafe URL : "+url);
			}
		}
	}
	
	
	public synchronized void setNetworkEnabled(boolean enabled) {
		networkEnabled = enabled;
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			SiteAdvisorLog.logDebug("Manager notification: network state changed isNetworkEnabled: "+enabled);
		}
	}
	
	@Override
	public void onNetworkAvailable() {
		// Both callbacks re-read the actual connectivity instead of relying on which callback
		// fired.
		Boolean isNetworkConnected = isNetworkConnected();
		setNetworkEnabled(isNetworkConnected.booleanValue());
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			SiteAdvisorLog.logDebug("Reciever detected network state network enabled: "+isNetworkConnected);
		}
	}

	@Override
	public void onNetworkLost() {
		Boolean isNetworkConnected = isNetworkConnected();
		setNetworkEnabled(isNetworkConnected.booleanValue());
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			SiteAdvisorLog.logDebug("Reciever detected network state network enabled: "+isNetworkConnected);
		}
	}
}
