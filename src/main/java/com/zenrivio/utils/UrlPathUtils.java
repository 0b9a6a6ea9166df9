package com.zenrivio.utils;

import android.webkit.URLUtil;

import java.net.MalformedURLException;

public class UrlPathUtils {
	/*
	 * This method extracts the path of a url. The path is everything beyond
	 * the first '/' following the authority component of the URL. We do not
	 * break up any query parameters of the url that's passed.
	 * 
	 * @param String url : The URL string
	 * @return String : returns the extracted path
	 */
	public static String extractPath( String url ) throws MalformedURLException {
		
		if( url == null ) {
			throw new IllegalArgumentException( "Argument passed is null" );
		}
		
		// Check if the url is valid
		if( !URLUtil.isValidUrl( url ) ) {
			throw new MalformedURLException( "Invalid url passed" );
		}
		
		// Create a new string object
		String str = new String( url );
		// The scheme is stripped only when "://" is present; otherwise the search for '/' starts
		// at the beginning.
		int index = str.indexOf("://");
		
		if( index != -1 ) {
			str = str.substring(index + 3);
		}
		
		index = str.indexOf('/');
		
		String path = "";
		if( index != -1 ) {
			path = str.substring(index);
			path = path.replaceAll("^[/]+", "") ;
		}
		
		// Removes whitespace anywhere in the path, including inside the query.
		path = path.replaceAll( "\\s", "" );
		return path;
	}
}
