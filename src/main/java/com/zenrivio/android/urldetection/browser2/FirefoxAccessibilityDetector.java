package com.zenrivio.android.urldetection.browser2;

import android.content.Context;

import com.zenrivio.android.urldetection.browser.BaseBrowser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads only the URL bar title view. The user mode stays at the base default, Unknown.
 */
public class FirefoxAccessibilityDetector extends AccessibilityURLDetector {

	public FirefoxAccessibilityDetector(Context context, BaseBrowser browser){
		super(context, browser);
	}
    
	@Override
    public List<String> getUrlViewIds(){
    	List<String> urlViewIds = new ArrayList<String>();
		urlViewIds.add("org.mozilla.firefox:id/url_bar_title");
		return urlViewIds;
    }
}
