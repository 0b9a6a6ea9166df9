/*
 * Sends a batch of one to eight URL rating requests to the GTI server in one signed POST and
 * returns one RawRating per usable request, or null when none is usable. queryServer first creates
 * a placeholder rating for each URL request. formatRequestContent turns the same requests into the
 * JSON body, and RequestTool opens and sends the connection. ReportStats records the round-trip
 * time, and parseResponse fills the placeholders from a 200 reply.
 */
package com.zenrivio.android.gti.query;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.gti.GtiContentType;
import com.zenrivio.android.gti.GtiRating;
import com.zenrivio.android.gti.model.RatingRequest;
import com.zenrivio.android.gti.report.RatingData;
import com.zenrivio.android.gti.report.ReportStats;
import com.zenrivio.android.gti.report.RequestTool;
import com.zenrivio.android.gti.resolve.UrlLookupProcessor;
import com.zenrivio.android.gti.result.GtiError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The raw query call in gti.
 */
public class RawQuery{
	
	/**
	 * Initial RawQuery
	 * @param context : the application context
	 */
	public RawQuery(Context context){
		this.context = context;
		
		reportStats = new ReportStats(this.context.getApplicationContext());
	}
	
	/**
	 * Internal functions
	 */
	//build json request
	private JSONObject buildRequestJson(Context context, JSONArray qArray){
		try{
			JSONObject o = new JSONObject();
			// Each request body carries the device info under "ci" and the processed request
			// objects under "q"; a JSONException is rethrown unchecked.
			o.put("ci", RequestTool.buildDeviceInfo(context));
			o.put("q", qArray);
			return o;
		}catch(JSONException e){
			throw new IllegalArgumentException(e);
		}
	}
		
	//parse server response
	private void parseResponse(List<GtiRating> ratings, String line) throws JSONException{
		// The reply is a JSON array whose elements are JSON documents in string form; only the
		// first non-empty one is used, because every path through the loop body ends in break.
		JSONArray arr = new JSONArray(line);
		for(int i=0; i<arr.length(); i++){
			String strResponseJson = arr.getString(i);
			if(TextUtils.isEmpty(strResponseJson.toString()))
				continue;
			
            JSONObject responseJson = new JSONObject(strResponseJson);
            JSONObject ciJson = responseJson.getJSONObject("ci");
            boolean bFlag = (ciJson.optInt("rflag") == 536870912);
            JSONArray qArray = responseJson.getJSONArray("a");
            // If the answer array "a" is shorter than the rating list, nothing is populated and
            // every rating keeps its placeholder status; for example 3 ratings against 2 answers
            // leaves all 3 at GtiError(1, -101).
            if(ratings.size() > qArray.length())
            	break;
            
            // Answers are matched to ratings by position, so answer j fills the j-th placeholder
            // created in queryServer.
            for(int j=0; j<ratings.size(); j++){
            	GtiRating rating = ratings.get(j);
            	JSONObject q = qArray.getJSONObject(j);
            	
            	RatingData ratingData = (RatingData)rating;
            	ratingData.populate(q);
            	
            	if(bFlag)
            		ratingData.setFlagged(true);
            }
            
            break;
		}
	}
	
	//format content for request
	private String formatRequestContent(Collection<RatingRequest> coll){
		JSONArray qArray = new JSONArray();
		UrlLookupProcessor processor = new UrlLookupProcessor(context);

		for(RatingRequest rating: coll){
			JSONObject obj = processor.process(rating);
			if(obj != null)
				qArray.put(obj);
		}
		
		String strContent = "";
		try{
			// Any failure while building or serializing the JSON is swallowed, leaving the empty
			// string as the body.
			strContent = buildRequestJson(context, qArray).toString().replace("\\", "");
		}catch(Exception e){
		}
		
		return strContent;
	}
	
	
	private Context context = null;
	private ReportStats reportStats = null;
	
	/*
	 * public helper functions
	 */
	public int getResponseCode(HttpURLConnection conn)throws IOException{
		return conn.getResponseCode();
	}
	
	public String readResponse(URLConnection conn)throws IOException{
	    // Lines are appended without separators, so a multi-line reply becomes one string before
	    // it is parsed as JSON.
	    BufferedReader reader = new BufferedReader( new InputStreamReader(conn.getInputStream()));
	    StringBuilder sb = new StringBuilder();
	    String line = null;

	    // Read Server Response
	    while((line = reader.readLine()) != null){
	           // Append server response in string
	           sb.append(line);
	    }
	    
	    return sb.toString();
	}
	
	
	public Collection<GtiRating> query(
			Collection<RatingRequest> objects){
		if(objects == null)
			throw new IllegalArgumentException("Inputted objects is null!");
		if(objects.size() == 0)
			throw new IllegalArgumentException("Inputted objects is empty!");
		if(objects.size() > 8)
			throw new IllegalArgumentException("Inputted objects's size is "+objects.size()+", bigger than 8.");
		
		return queryServer(objects);
	}
	
	public Collection<GtiRating> queryServer(
			Collection<RatingRequest> objects){
		HttpURLConnection conn = null;
		
		Collection<RatingRequest> coll = new ArrayList<RatingRequest>();
		List<GtiRating> ratings = new ArrayList<GtiRating>(8);
		for(RatingRequest q : objects){
			// Null requests, requests without a URL and non-URL content types are dropped here, so
			// they get neither a placeholder nor a place in the body.
			if((q == null) || (q.getUrl() == null) || (q.getContentType() != GtiContentType.URL))
				continue;
			
			RawRating result = new RawRating(q.getUrl());
			// This placeholder status is returned unchanged when the server cannot be reached, an
			// exception is thrown, or the answer array is too short.
			result.setStatus(new GtiError(1, -101));
			result.setReference(q.getUrls().get(0));
			ratings.add(result);
			
			coll.add(q);
		}
		if(coll.size() == 0) //all request urls are invalid.
			return null;
		
		String content = formatRequestContent(coll);
		if(Log2.isLoggable("RawQueryImpl", Log.DEBUG))
			Log2.debug("RawQueryImpl", "formatRequestContent: "+content);

		//start connection
		long start = System.currentTimeMillis();
		try{
			conn = RequestTool.openConnection(context, content);
			
			int respCode = getResponseCode(conn);
			if(Log2.isLoggable("RawQueryImpl", Log.DEBUG))
				Log2.debug("RawQueryImpl", "Query From Server respCode:"+respCode);
			
			//record the time used of this query
			long end = System.currentTimeMillis();
			// The measured time spans opening, signing, sending and waiting for the status line;
			// the server's Date header is passed along as the clock for report scheduling.
			if(reportStats != null)
				reportStats.recordTiming(end - start, conn.getDate());
			
			//parsing if status is 200. 
			if(respCode == HttpURLConnection.HTTP_OK){
				String line = readResponse(conn);	     
				if(Log2.isLoggable("RawQueryImpl", Log.DEBUG))
					Log2.debug("RawQueryImpl", "Response : " + line);	     
						     
				parseResponse(ratings, line);	
			}else{
				for(int i=0; i<ratings.size(); i++){
					// RawRating always reports the URL type, so on any non-200 code every rating
					// gets an error of type 2 carrying that HTTP code.
					if(ratings.get(i).getContentType() == GtiContentType.URL)
						((RawRating)ratings.get(i)).setStatus(new GtiError(2, respCode));
				}
			}
		}catch (Exception e) {
			// Exceptions from connecting or parsing are only logged; the ratings are still
			// returned with whatever status they had reached.
			Log2.debug("RawQueryImpl", e.getMessage(), e);
		}
		
		//close connection
		if(conn != null)
			conn.disconnect();
		
		return ratings;
	}
}
