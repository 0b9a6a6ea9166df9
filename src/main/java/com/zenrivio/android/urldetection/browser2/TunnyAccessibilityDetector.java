package com.zenrivio.android.urldetection.browser2;

import android.content.Context;

import com.zenrivio.android.urldetection.browser.BaseBrowser;

import java.util.ArrayList;
import java.util.List;

/**
 * The search input is tried before the title. The first of them with non-null text supplies the
 * URL.
 */
public class TunnyAccessibilityDetector extends AccessibilityURLDetector {

	public TunnyAccessibilityDetector(Context context, BaseBrowser browser) {
		super(context, browser);
	}

	@Override
	public List<String> getUrlViewIds(){
		List<String> urlViewIds = new ArrayList<String>();
		urlViewIds.add("mobi.mgeek.TunnyBrowser:id/search_input");
		urlViewIds.add("mobi.mgeek.TunnyBrowser:id/title");
		return urlViewIds;
	}
	
}
