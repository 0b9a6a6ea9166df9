/*
 * Shows a data-monetization consent prompt in the assistant and records the outcome. The
 * constructor inflates the layout, show wires up the text and buttons on the UI thread and sends a
 * requested event, and hide sends accepted or declined depending on whether consent is accepted at
 * that moment. Allow stores the acceptance settings and asks updateCallback to switch views. The
 * content link queues this view with FloatingWindowManager so it can appear again while consent
 * should still be shown.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.assistant.share.MonetizationUtils;
import com.zenrivio.datareport.ConsentContent;
import com.zenrivio.datareport.DataMonetizationSettings;
import com.zenrivio.datareport.DataReportChecker;
import com.zenrivio.floatingwindow.AbstractBaseAssistantView;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;

public class MonetizationConsentDetailsWindow extends AbstractBaseAssistantView {

	private static String logTag = "MonetizationConsentDetailsWindow";
	private int layoutResId;
	/**
	 * Saved after inflation; the runnables and report methods use it instead of getContext.
	 */
	private final Context context;

	public MonetizationConsentDetailsWindow(Context context) {
		this(context, null);
	}

	public MonetizationConsentDetailsWindow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The layout id must be set before inflation, which is why initLayoutResource runs first.
	 */
	public MonetizationConsentDetailsWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayoutResource();
		LayoutInflater.from(context).inflate(layoutResId, this);
		this.context = context;
	}

	private void initLayoutResource() {
		layoutResId = ResourceIds.LayoutRes.assistant_monetization_consent;
	}

	/**
	 * The view lookups and listener wiring all run inside a UiThread runnable, so they happen on
	 * the UI thread. Text sizes come from integer resources.
	 */
	private void setupConsentView() {
		UiThread.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView title = (TextView) findViewById(ResourceIds.IdRes.monetization_consent_title);
				title.setTextSize(getResources().getInteger(ResourceIds.IntegerRes.widget_consent_title_size));

				TextView content = (TextView) findViewById(ResourceIds.IdRes.monetization_consent_content);
				content.setTextSize(getResources().getInteger(ResourceIds.IntegerRes.widget_consent_content_size));
				String descText = context.getString(ResourceIds.StringRes.consent_content_desc);
				ConsentContent cc = new ConsentContent(context, content, descText);
				cc.setLinkClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The pending entry carries a condition that is checked later against the
						// current StatusManager status, so the view returns only if
						// shouldShowConsent still holds then.
						FloatingWindowManager.getInstance(context).setPendingInfo(
								DetailsWindowManagerImpl.VIEW_NAME_MONETIZATION_CONSENT, new FloatingWindowManager.ShowCondition() {
									@Override
									public boolean isEligible() {
										StatusManager.Status status = StatusManager.getInstance(getContext()).getStatus();
										return MonetizationUtils.shouldShowConsent(context, status);
									}
								});
						notifyViewShown();
					}
				});

				Button allowButton = (Button) findViewById(ResourceIds.IdRes.monetization_consent_allow);
				allowButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stores the trigger and the value 2 under monetization_acc_status, then
						// switches views only when a callback is set.
						DataMonetizationSettings.putString(context, "acceptance_trigger",
								"trigger_widget");

						DataMonetizationSettings.putInt(context, "monetization_acc_status",
								2);

						if (updateCallback != null) {
							updateCallback.switchView();
						}
					}
				});
			}
		});
	}

	/**
	 * The three report methods send the same fields and differ only in event, action and desired.
	 * Requested sends no desired field, accepted sends true and declined sends false.
	 */
	private void reportAccepted() {
		ReportManager2 manager = new ReportManagerDelegate(context);
		if (!manager.isAvailable2()) {
			return;
		}
		Report report = ReportBuilder.create("event");
		report.putField("event", "data_monetization_accepted");
		report.putField("feature", "General");
		report.putField("trigger", "Widget");
		report.putField("category", "Data Monetization");
		report.putField("action", "Data Monetization - Accepted");
		report.putField("interactive", String.valueOf(true));
		report.putField("userInitiated", String.valueOf(true));
		report.putField("desired", String.valueOf(true));
		manager.report2(report);
	}

	private void reportRequested() {
		ReportManager2 manager = new ReportManagerDelegate(context);
		if (!manager.isAvailable2()) {
			return;
		}
		Report report = ReportBuilder.create("event");
		report.putField("event", "data_monetization_requested");
		report.putField("feature", "General");
		report.putField("trigger", "Widget");
		report.putField("category", "Data Monetization");
		report.putField("action", "Data Monetization - Requested");
		report.putField("interactive", String.valueOf(true));
		report.putField("userInitiated", String.valueOf(true));
		manager.report2(report);
	}

	private void reportDeclined() {
		ReportManager2 manager = new ReportManagerDelegate(context);
		if (!manager.isAvailable2()) {
			return;
		}
		Report report = ReportBuilder.create("event");
		report.putField("event", "data_monetization_declined");
		report.putField("feature", "General");
		report.putField("trigger", "Widget");
		report.putField("category", "Data Monetization");
		report.putField("action", "Data Monetization - Declined");
		report.putField("interactive", String.valueOf(true));
		report.putField("userInitiated", String.valueOf(true));
		report.putField("desired", String.valueOf(false));
		manager.report2(report);
	}

	@Override
	public void show() {
		super.show();
		setupConsentView();
		reportRequested();
	}

	/**
	 * Any hide while consent is not accepted is reported as a decline, including closing the
	 * prompt without pressing Allow.
	 */
	@Override
	public void hide() {
		if (!DataReportChecker.isConsentAccepted(getContext())) {
			reportDeclined();
		} else {
			reportAccepted();
		}

		super.hide();
	}

	/**
	 * Does nothing on a license change, and also skips the superclass's handling.
	 */
	@Override
	public void onLicenseChanged() {
	}
}
