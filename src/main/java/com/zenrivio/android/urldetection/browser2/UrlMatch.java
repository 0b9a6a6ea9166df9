package com.zenrivio.android.urldetection.browser2;

import com.zenrivio.android.urldetection.detector.DetectorObserver;

/**
 * An immutable pair of a detected URL and the browsing mode it was seen in.
 */
class UrlMatch{
	public final DetectorObserver.UserMode mode;
	public final String url;

	public UrlMatch(DetectorObserver.UserMode mode, String url) {
		this.mode = mode;
		this.url = url;
	}
	
	@Override
	public String toString() {
		return "Url is : " + url + ", mode is : " + mode;
	}
}
