/*
 * Hands the activity's launching intent to BuyUrlHandler. If it is handled, the activity finishes
 * without finishTask. Otherwise, including on no activity or any exception, finishTask is called.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.ixsarix.buy.BuyUrlHandler;

public class MarketingCampaignTask extends TaskFragment {

	@Override
	public void runTask() {
		Activity activity = getActivity();
		if(activity != null) {
			try {
				if(BuyUrlHandler.handleBuyIntent(activity, activity.getIntent())) {
					activity.finish();
					return;
				}

			} catch (Exception e) {
				Log2.warn("MarketingCampaignTask", "execute()", e);
			}
		}
		finishTask();
	}
}
