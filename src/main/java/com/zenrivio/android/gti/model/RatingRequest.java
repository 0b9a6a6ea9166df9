package com.zenrivio.android.gti.model;

import com.zenrivio.android.gti.GtiContent;

import java.util.List;

/**
 * Content that carries the URLs to be rated
 *
 */
public interface RatingRequest extends GtiContent {
	
	/**
	 * QueryTask takes element 0 as the URL to look up in the cache.
	 */
	public List<String> getUrls();


}
