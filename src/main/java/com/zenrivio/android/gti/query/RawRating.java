/*
 * Holds the outcome of one URL lookup. queryServer creates it with the requested URL, a
 * placeholder error status and the first lookup URL as reference. populate then copies one server
 * answer into it, and getRisk maps the stored score onto a risk band.
 */
package com.zenrivio.android.gti.query;

import com.zenrivio.android.gti.GtiContentType;
import com.zenrivio.android.gti.GtiRating;
import com.zenrivio.android.gti.report.RatingData;
import com.zenrivio.android.gti.result.GtiError;
import com.zenrivio.android.gti.result.RatingResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the rating result of raw query request.
 */
public class RawRating implements RatingData, RatingResult{
	
	//return the content type
	@Override
	public GtiContentType getContentType(){
		return GtiContentType.URL;
	}

	//return the url asked for
	@Override
	public String getSource(){
		return url;
	}

	//return the url the lookup was made with
	@Override
	public String getDescription(){
		return reference;
	}

	//return category
	@Override
	public int[] getCategories(){
		return categories;
	}
	
	//return risk
	@Override
	public GtiRating.Risk getRisk(){
		// Bands by score are -127..14 Low, 15..29 Unspecified, 30..49 Medium, 50..127 High, and
		// anything else Unspecified; for example 35 gives Medium, and the default score
		// Integer.MAX_VALUE, kept when no "rep" arrived, gives Unspecified.
		GtiRating.Risk risk = GtiRating.Risk.Unspecified;

		if((score <= 14) && (score >= -127))
			risk = GtiRating.Risk.Low;
		else if((score <= 29) && (score >= 15))
			risk = GtiRating.Risk.Unspecified;
		else if((score <= 49) && (score >= 30))
			risk = GtiRating.Risk.Medium;
		else if((score <= 127) && (score >= 50))
			risk = GtiRating.Risk.High;
		else
			risk = GtiRating.Risk.Unspecified;

		return risk;
	}

	//return score
	public int getScore(){
		return score;
	}

	//return user flag
	public int getUserFlag(){
		return userFlag;
	}
	
	//return host
	@Override
	public String getHost(){
		return geo;
	}

	//return timestamp
	public long getTimestamp(){
		return timestamp;
	}

	//return the error status
	@Override
	public GtiError getError(){
		return status;
	}

	/**
	 * Internal functions
	 */
	private Integer getOptionalInt(JSONObject o, String key){
        // Returns null when the key is missing or its value cannot be read as an int, since getInt
        // throws JSONException in both cases.
        Integer i = null;
        try{
        	i = o.getInt(key);
        }catch(JSONException e){
        }
        return i;
    }


	/**
	 * Constructor
	 * @param url : the inputted url.
	 */
	public RawRating(String url){
		this.url = url;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setStatus(GtiError e) {
		this.status = e;
	}

	public void setGeo(String geo) {
		this.geo = geo;
	}
	
	@Override
	public void populate(JSONObject json) throws JSONException {
		//rep
		Integer rep = getOptionalInt(json, "rep");
		// Without "rep" the score stays at its previous value, which is Integer.MAX_VALUE on a
		// fresh object.
		if (rep != null)
			setScore(rep);

		//aflag
		Integer aflag = getOptionalInt(json, "aflag");
		// populate only ever sets the flag to true; a response without the matching value leaves
		// an earlier flag in place.
		if(aflag!=null && aflag == 536870912)
			setFlagged(true);
			
		//error, -100 when the server sent none
		Integer errValue = getOptionalInt(json, "err");
		// A missing "err" becomes -100 with type 0, while any value sent becomes type 3; for
		// example err 5 yields GtiError(3, 5, errmsg), and errmsg is empty when absent.
		int err = (errValue != null) ? errValue : -100;
		int errType = (err != -100) ? 3 : 0;
		String errmsg = json.optString("errmsg");
		setStatus(new GtiError(errType, err, errmsg));

		//ufg
        Integer ufg = getOptionalInt(json, "ufg");
        if (ufg != null)
            setUserFlag(ufg);
        
        //geo
        setGeo(json.optString("geo"));

        //category
        JSONArray cats = json.optJSONArray("cat");
        // A non-integer category entry makes getInt throw, which aborts populate before the
        // timestamp is set.
        if (cats != null){
        	int[] aCats = new int[cats.length()];
        	for (int i = 0; i < aCats.length; i++)
        		aCats[i] = cats.getInt(i);
        	
        	setCategories(aCats);
        }

		// The timestamp records when the answer was applied locally, not any time sent by the
		// server.
		setTimestamp(System.currentTimeMillis());
	}

	@Override
	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public void setCategories(int[] categories) {
		this.categories = categories;
	}


	public void setUserFlag(int ufg) {
		this.userFlag = ufg;
	}

	public void setReference(String reference) {
		this.reference = reference;
		
	}
	
	public void setPendingFlag(boolean pendingFlag) {
		this.pendingFlag = pendingFlag;
	}

	//internal members
	private String url = null;
	private String reference = null;
	private String label = null;
	private int[] categories = null;
	private int score = Integer.MAX_VALUE;
	private int userFlag = 0;
	private boolean flagged;
	private String geo = null;
	private int reserved = 0;
	private boolean reservedFlag = false;
	private boolean pendingFlag = false;
	private long timestamp = 0L;
	private GtiError status = null;
}
