/*
 * A list preference whose summary is a format string filled with the label of the chosen entry.
 * The android:summary attribute is read once as the format, and every value change or summary
 * change rebuilds the displayed summary from it.
 */
package com.zenrivio.csf.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.resources.ResourceIds;
import com.zenrivio.preference.ListPreference;

public class RulesListPreference extends ListPreference{

	private String summaryFormat;
	
	public RulesListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(
				attrs, ResourceIds.Styleable.Preference, 0, 0);
		summaryFormat = a.getString(ResourceIds.Styleable.Preference_android_summary);
		a.recycle();
	}
	
	@Override
	public CharSequence getSummary(){
		CharSequence value = getEntry();
		if(summaryFormat != null && value != null){
			// With the format "Block: %s" and the entry "All numbers", this returns "Block: All
			// numbers". With no format or no selected entry, the base summary is returned.
			return String.format(summaryFormat, value);
		}
		return super.getSummary();
	}
	
	@Override
	public void setSummary(CharSequence summary){
		// A null summary drops the format, so later calls fall back to the base summary. A new
		// non-null summary becomes the format.
		if(summary == null && summaryFormat != null){
			summaryFormat = null;
		}else if(summary != null && !summary.equals(summaryFormat)){
			summaryFormat = summary.toString();
		}
		// The formatted text, not the raw argument, is passed to the base class.
		super.setSummary(getSummary());
	}

	@Override
	public void setValue(String value){
		super.setValue(value);
		// The summary is refreshed after each value change, so the shown label follows the newly
		// chosen entry.
		super.setSummary(getSummary());
	}
}
