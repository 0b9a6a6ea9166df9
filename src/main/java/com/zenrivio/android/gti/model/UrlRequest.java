/*
 * Holds a single URL of content type URL that reports itself as cached from construction; its
 * redirect url and categories have no setters in this class and therefore stay null.
 */
package com.zenrivio.android.gti.model;

import com.zenrivio.android.gti.GtiContent;
import com.zenrivio.android.gti.GtiContentType;

public class UrlRequest implements GtiContent {
	private String url = null;
	private String redirectUrl = null;
	private String categories = null;
	private boolean cached;
	
	public UrlRequest(String url) {
		this.url = url;
		this.cached = true;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public GtiContentType getContentType() {
		return GtiContentType.URL;
	}

	public boolean isCached() {
		return cached;
	}

	public String getRedirectUrl() {
		return this.redirectUrl;
	}
	public String getCategories() {
		return this.categories;
	}

	
	




}
