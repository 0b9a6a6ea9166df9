/*
 * Assistant icon whose visibility follows a licensed feature: on each license change it rechecks
 * the feature URI on the UI thread and, only when the result flips, enables or hides itself,
 * updates its table row and asks for relayout.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.license.FeatureChecker;

public abstract class AbsFeatureIconView extends AssistantIconView {

	private boolean featureEnabled = true;
	private String featureUri;
	
	public AbsFeatureIconView(Context context) {
		super(context);
		featureUri = getFeatureURI();
	}
	
	public AbsFeatureIconView(Context context, AttributeSet attrs){
		super(context, attrs);
		featureUri = getFeatureURI();
	}
	
	public AbsFeatureIconView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		featureUri = getFeatureURI();
	}
	
	abstract protected String getFeatureURI();
	
	@Override
	public void onLicenseChanged() {
		// Posted to the UI thread because refreshState changes view visibility and layout.
		UiThread.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refreshState();
			}
		});
	}
	
	protected void refreshState() {
		FeatureChecker checker = new FeatureChecker(getContext(), featureUri);
		boolean enabled = checker.isAvailable() && checker.isEnabled();
		// featureEnabled starts true, so a feature found enabled on the first check changes
		// nothing.
		if (featureEnabled != enabled) {
			featureEnabled = enabled;
			setAssistantEnabled(featureEnabled);
			this.setVisibility(featureEnabled ? VISIBLE : GONE);
			this.refreshParentRow();
			this.requestRelayout();
		}
	}

	protected boolean isFeatureEnabled() {
		return featureEnabled;
	}
	
}
