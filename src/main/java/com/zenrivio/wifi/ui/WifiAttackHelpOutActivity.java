/*
 * Help screen that lists question-and-answer pairs about Wi-Fi attacks, opened from the popups'
 * threat-type link. onCreate installs a custom action bar with a close button, sets the layout,
 * then inflates one row for each entry named in a string array. Answers are rendered as HTML with
 * tappable links. A placeholder in an answer is replaced either by a configurable store link or by
 * a fallback answer, depending on device checks.
 */
package com.zenrivio.wifi.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.messaging.utils.PromotionUtils;
import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.activityplugins.ActivityPluginCallbacks;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.widget.ImageView;
import com.zenrivio.wifi.storage.ProtectionConfig;
import com.zenrivio.wifi.util.WifiUtils2;

/**
 * An activity shows helps message to users after receiving an WiFi attack.
 */
public final class WifiAttackHelpOutActivity extends BaseActivity implements
		ActionBarCallbacks, ActivityPluginCallbacks {

	/**
	 * An implicit intent with the action "show_wifi_attack_help", so it opens only if an activity
	 * declares a matching intent filter.
	 */
	public final static void startHelpActivity(Context context) {
		context.startActivity(new Intent(
				"show_wifi_attack_help"));
	}

	private final void ensureRebuildTask() {

		// Needs the content view set first; onCreate calls this after setContentView.
		ViewGroup container = (ViewGroup) findViewById(ResourceIds.IdRes.qas_container);
		final LayoutInflater inflater = LayoutInflater.from(this);

		String[] questionAnswerIds = getResources().getStringArray(
				ResourceIds.ArrayRes.wifi_attack_question_answer_ids);
		for (String id : questionAnswerIds) {
			try {
				// Each id names an array resource. An unknown name returns 0, getStringArray then
				// throws NotFoundException, and that entry is skipped.
				int resId = getResources().getIdentifier(id, "array",
						getPackageName());
				String[] qa = getResources().getStringArray(resId);
				// Each entry must hold exactly a question and an answer; any other entry is
				// skipped.
				if ((null == qa) || (qa.length != 2)) {
					continue;
				}
				String question = qa[0];
				String answer = qa[1];
				if ((null != answer) && (answer.contains("MSC_URL_PLACEHOLDER"))) {
					// The link is substituted only when Play services and the cross-app feature
					// are available and the configured package is not installed; otherwise the
					// whole answer becomes the no-promotion text.
					if (WifiUtils2.isPlayServicesAvailable(this)
							&& PromotionUtils.isCrossAppFeatureNameSupported(this)
							&& !WifiUtils2.isPackageInstalled(
									this,
									ProtectionConfig.getString(this,
											"msc_pkg",
											"com.zenrivio.safeconnect.android"))) {

						// The default link uses &amp; because the answer goes through
						// Html.fromHtml, which turns it back into &.
						String promotionLink = ProtectionConfig
								.getString(
										this,
										"msc_promotion_link",
                                        "https://play.google.com/store/apps/details?id=com.zenrivio.safeconnect.android&amp;hl=en");
						answer = answer.replace(
								"MSC_URL_PLACEHOLDER",
								promotionLink);
						Log2.debug("WifiAttackHelpOutActivity", "msc_promotion_link=" + answer);
					} else {
						answer = getResources().getString(
								ResourceIds.StringRes.wifi_attack_help_answer_5_no_promotion);
					}
				}

				View qaView = inflater.inflate(
						ResourceIds.LayoutRes.wifi_attack_qa_layout, null,
						false);
				TextView questionView = (TextView) qaView
						.findViewById(ResourceIds.IdRes.question);
				questionView.setText(question);

				TextView answerView = (TextView) qaView
						.findViewById(ResourceIds.IdRes.answer);
				// LinkMovementMethod makes the links in the HTML answer tappable.
				answerView.setMovementMethod(LinkMovementMethod.getInstance());
				answerView.setText(Html.fromHtml(answer));

				container.addView(qaView);
			} catch (Resources.NotFoundException exception) {
				Log2.debug("WifiAttackHelpOutActivity", "resource not found. id:" + id);
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (null != actionBar) {
			Log2.debug("WifiAttackHelpOutActivity", "set custom view.");
			// The custom view is set before setContentView; its close button, if present, finishes
			// the activity.
			actionBar.setCustomView(ResourceIds.LayoutRes.wifi_attack_help_actionbar);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			View customView = actionBar.getCustomView();
			View closeView = customView
					.findViewById(ResourceIds.IdRes.close_attack_help);
			if (null != closeView) {
				Log2.debug("WifiAttackHelpOutActivity", "found the close view");
				ImageView closeButton = (ImageView) closeView;
				closeButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log2.debug("WifiAttackHelpOutActivity", "close view clicked.");
						WifiAttackHelpOutActivity.this.finish();
					}

				});
			}
		}

		setContentView(ResourceIds.LayoutRes.wifi_attack_help_out_layout);

		ensureRebuildTask();
	}
}
