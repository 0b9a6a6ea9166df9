/*
 * Carries one URL to rate while letting the URL reported to the caller differ from the URL
 * actually queried: getUrl returns the first, and getUrls returns a one-element list holding the
 * second. The redirect url and categories setters ignore null or empty values, so an earlier value
 * is kept.
 */
package com.zenrivio.android.gti.model;

import android.text.TextUtils;

import com.zenrivio.android.gti.GtiContentType;

import java.util.ArrayList;
import java.util.List;

public class UrlRedirectRequest implements RatingRequest {
	private String url = null;
	private String queryUrl = null;
	private String redirectUrl = null;
	private String categories = null;
	
	/**
	 * With a single argument the queried url equals the reported url.
	 */
	public UrlRedirectRequest(String url) {
		this.url = url;
		this.queryUrl = url;
	}
	
	public UrlRedirectRequest(String url, String queryUrl) {
		this.url = url;
		this.queryUrl = queryUrl;
	}
	
	@Override
	public String getUrl() {
		return this.url;
	}
	
	public void setRedirectUrl(String redirectUrl) {
		if(!TextUtils.isEmpty(redirectUrl)) {
			this.redirectUrl = redirectUrl;
		}
	}

	@Override
	public GtiContentType getContentType() {
		return GtiContentType.URL;
	}
	
	public void setCategories(String categories) {
		if(!TextUtils.isEmpty(categories)) {
			this.categories = categories;
		}
	}

	@Override
	public List<String> getUrls() {
		List<String> urls = new ArrayList<String>();
		urls.add(this.queryUrl);
		return urls;
	}

	public String getRedirectUrl() {
		return this.redirectUrl;
	}

	public String getCategories() {
		return this.categories;
	}
	
	




}
