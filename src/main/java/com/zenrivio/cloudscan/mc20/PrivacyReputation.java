/*
 * Holds privacy reputation details for one package on top of the common reputation result. These
 * are a category with its score, rating and code, a summary, risky libraries and a priority.
 * toString dumps them one field per line.
 */
package com.zenrivio.cloudscan.mc20;

import android.text.TextUtils;

import java.util.List;

public class PrivacyReputation extends ReputationResult {
	/**
	 * Mutable and shared by all instances. categoryScore copies the value at creation, so a later
	 * change affects only new objects.
	 */
	public static int defaultScore = -10000;
	public int categoryScore = defaultScore;
	public String category;
	public int notable = 0;
	public int categoryRating = 0;
	public String categoryCode;
	public String summary;
	public List<RiskyLibrary> riskyLibs;
	public int priority = 0;
	
	public PrivacyReputation(String pkg) {
		packageName = pkg;
	}
	
	public void setPriority(int pri) {
		priority = pri;
	}
	
	/**
	 * Check whether this PrivacyReputation has Category or not
	 *
	 * @return true only if({@link #category} is not null and {@link #category} 
	 * 		   length is not zero), else false
	 */
	public boolean hasCategory() {
		return !TextUtils.isEmpty(category);
	}

	@Override
	public String toString() {
		String ret = "====Privacy Reputation\n";
		ret += super.toString();
		ret += "categoryScore = " + categoryScore + "\n";
		ret += "category = " + category + "\n";
		ret += "notable = " + notable + "\n";
		ret += "categoryRating = " + categoryRating + "\n";
		ret += "categoryCode = " + categoryCode + "\n";
		ret += "summary = " + summary + "\n";
		// The risky-library section, and each library's URL list, appear only when they are
		// non-null.
		if (riskyLibs != null) {
			ret += "==riskyLib: \n";
			for (RiskyLibrary lib : riskyLibs) {
				ret += "lib.name = " + lib.name + "\n";
				ret += "lib.rating = " + lib.rating + "\n";
				ret += "lib.score = " + lib.score + "\n";
				if (lib.urls != null) {
					ret += "=riskyLib.URL: \n";
					for (String url : lib.urls) {
						ret += "lib.url = " + url + "\n";
					}
				}
			}
		}
		return ret;
	}
}
