package com.zenrivio.android.urldetection.browser2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.gti.report.IoUtils;
import com.zenrivio.android.gti.storage.GtiConfig;
import com.zenrivio.android.urldetection.browser.BaseBrowser;
import com.zenrivio.android.urldetection.detector.DetectorObserver;
import com.zenrivio.android.urldetection.detector.DetectorObserver.UserMode;
import com.zenrivio.android.urldetection.detector.URLDetector;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.monitor.MMSAccessibilityService;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the current URL out of a browser's own views through accessibility events. Subclasses
 * supply the browser's URL view ids; with the empty defaults nothing is ever found.
 */
public class AccessibilityURLDetector implements URLDetector, MMSAccessibilityService.AccessibilityListener {

	private static final String TAG = "AccessibilityURLDetector";
	protected Context context = null;
	protected BaseBrowser browser = null;
	
    private Object lock = new Object();    
	protected DetectorObserver observer = null;

	public AccessibilityURLDetector(Context context, BaseBrowser browser) {
		this.context = context.getApplicationContext();
		this.browser = browser;
	}

	/**
	 * Prefix match against the configured block URL, so that page is never reported as a visit. A
	 * null URL is never ignored here.
	 */
	private boolean isIgnoredUrl(String url) {
		return url != null && url.startsWith(GtiConfig.getInstance(context).getBlockUrl());
	}

	private boolean shouldIgnoreEvent(AccessibilityEvent event){
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "accessibility event : " + event);
		}
		// Events whose package is null, or differs from the browser's package (case-insensitive),
		// are dropped. Other events fall through to the event-type filter.
		final CharSequence p = event.getPackageName();
		return p == null || !browser.getPackageName().equalsIgnoreCase(p.toString())
				? true : isIgnoredEventType(event.getEventType());
	}

	/**
	 * View-id lookups need API 18. The first node that carries a URL view id and non-null text
	 * wins. Nodes with null text are skipped so later ids are still tried.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private UrlMatch searchUrl(AccessibilityNodeInfo info){
		if(info != null){
			for (String viewId : getUrlViewIds()) {
				for (AccessibilityNodeInfo node: info.findAccessibilityNodeInfosByViewId(viewId)) {
					try {
						if (hasUrlViewId(node)) {
							CharSequence url = node.getText();
							if (Log2.isLoggable(TAG, Log.DEBUG)) {
								Log2.debug(TAG, "searchUrl, url = " + url);
							}
							if (url == null) {
								continue;
							}
							UserMode mode = getUserMode(info);
							return new UrlMatch(mode, url.toString());
						}
					} catch (Exception ex) {
						// A failure on one node is logged and the search moves on to the next
						// node.
						Log2.debug(TAG, "searchUrl ", ex);
					} finally {
						if (node != null) {
							// Runs on the return path too. This is fine because the text was
							// already copied into a String.
							node.recycle();
						}
					}
				}
			}
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean hasUrlViewId(final AccessibilityNodeInfo info) {
		return info != null && getUrlViewIds().contains(info.getViewIdResourceName());
	}

	
	/**
	 * A null node is always ignored. Otherwise the event counts only for a window-state change, or
	 * when the node supports ACTION_FOCUS.
	 */
	protected boolean isIgnoredEvent(int eventType, AccessibilityNodeInfo node) {
		boolean ignored = true;
		if (node != null) {
			if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
				ignored = false;
			}
			else if((node.getActions()&AccessibilityNodeInfo.ACTION_FOCUS) != 0){
				ignored = false;
			}
		}
		return ignored;
	}
	
	/**
	 * The first test is implied by the second, so the base class ignores exactly
	 * TYPE_VIEW_SELECTED.
	 */
	protected boolean isIgnoredEventType(int eventType){
	    if ((eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
	            && (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED)) {
	        return true;
	    }
        return false;
	}
	
	/**
	 * The caller passes a non-null source, since isIgnoredEvent rejects null. The caller also
	 * recycles it, so only the parent obtained here is recycled here.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected UrlMatch getUrlFromSource(AccessibilityNodeInfo source) {
		UrlMatch url = null;
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "actions = " + Integer.toBinaryString(source.getActions()));
			Log2.debug(TAG, "source = " + source);
		}

		String viewIdResName = source.getViewIdResourceName();
		if(TextUtils.isEmpty(viewIdResName)){
			// No view id on the source: search the parent view (or the source itself) for the URL views.
			AccessibilityNodeInfo parentView=null;
			try{
				parentView=source.getParent();
				url = searchUrl(parentView != null ? parentView : source);
			}catch(Exception ex){
				Log2.debug(TAG, "getUrlFromSource ", ex);
			}finally{
				if(parentView!=null){
					parentView.recycle();
				}
			}
		}else{
			// A source with a view id is used only when that id is one of the URL views. Nothing
			// is searched below it.
			if(getUrlViewIds().contains(viewIdResName)){
				CharSequence urlText = source.getText();
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "viewIdResName is valid, url = " + urlText);
				}
				if(urlText != null){
					UserMode userMode = getUserMode(source);
					url = new UrlMatch(userMode, urlText.toString());
				}
			}
		}

		return url;
	}

    @Override
    public synchronized void start() {
        MMSAccessibilityManager.getInstance(context)
                .addListener(this);
    }
    
    @Override
    public synchronized void stop() {    
        MMSAccessibilityManager.getInstance(context)
                .removeListener(this);
    }
   
    @Override
    public void addObserver(DetectorObserver observer) {
        synchronized (lock) {        
            this.observer = observer;
        }
    }
    
    @Override
    public void reset() {
        synchronized (lock) {
            observer = null;
        }
    }
    
    /**
     * Default when the subclass cannot tell normal from incognito browsing.
     */
    public DetectorObserver.UserMode getUserMode(AccessibilityNodeInfo source){
    	return UserMode.Unknown;
    }
    
    public List<String> getUrlViewIds(){
    	return new ArrayList<String>();
    }
    
    public List<String> getIncognitoViewIds(){
    	return new ArrayList<String>();
    }
    
    @Override
    public void onAccessibilityEventReceived(final AccessibilityEvent event) {        
		if(shouldIgnoreEvent(event)){
			return;
		}
        
        // The event is skipped entirely while no observer is attached.
        if (observer != null) {
        	UrlMatch url = getUrlFromEvent(event);
            // Empty URLs, URLs that IoUtils rejects, and the block page are never passed on.
            if (url != null && !TextUtils.isEmpty(url.url) && IoUtils.isValidUrl(url.url) && !isIgnoredUrl(url.url)) {
                observer.onUrlDetected(url.url, browser, url.mode);
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
        		    Log2.debug(TAG, url.toString());
        		}
	        }
        }
    }
    
    /**
     * Any failure yields null, and the source node is always recycled.
     */
    public UrlMatch getUrlFromEvent(AccessibilityEvent event){
	    UrlMatch url=null;
	    AccessibilityNodeInfo source = null;
        try {
        	source = event.getSource();
			if (!isIgnoredEvent(event.getEventType(), source)) {
				url = getUrlFromSource(source);
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "url is " + url + ",event.getEventType():"
                            + event.getEventType());
                }
			}
	    } catch (Exception ex) {
	    } finally {
	        try{
	            if (source != null) {
	              source.recycle();
	            }
	        }catch(Exception ignore){}
        }
        
        return url;
    }

    @Override
    public void onAccessibilityServiceStatusChanged(boolean isAccessibilityServiceRunning) {
        // do nothing
    }

}
