/*
 * Adds a share item to the options menu. Its visibility comes from the ENABLE_SHARE_MENU_OPTION
 * config and the ShareSettings "enabled" flag. Selecting it reports the header menu event built in
 * prepareReport, opens the share dialog with product-name text, then reports a separate
 * share-initiated event.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.share.manager.ShareDialogHelper;
import com.zenrivio.share.manager.ShareSettings;
import com.zenrivio.wsstorage.ConfigManager;

public class ShareMenuFragment extends MenuFragment {

	/**
	 * Null until onCreateOptionsMenu finds the item, so visibility updates before that point do
	 * nothing.
	 */
	private MenuItem shareMenuItem = null;

	private void showShareDialog() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			Context ctx = activity.getApplicationContext();
			// Title, summary, tip, content, subject and body are resolved from resources. The tip
			// and body have the product name inserted as a format argument.
			ShareDialogHelper.showShareDialog(ctx,
					ctx.getString(ResourceIds.StringRes.share_dialog_title),
					ctx.getString(ResourceIds.StringRes.share_dialog_summary),
					ctx.getString(ResourceIds.StringRes.share_dialog_tip, ProductInfo.getString(ctx, "product_name")),
					ctx.getString(ResourceIds.StringRes.share_dialog_content),
					ctx.getString(ResourceIds.StringRes.general_share_sl),
					ctx.getString(ResourceIds.StringRes.general_share_body, ProductInfo.getString(ctx, "product_name")),"In-App-Share-Menu", null, null, null, null);
			// Sent after the dialog call, and only when an activity was attached.
			reportShareMenuEvent(ctx);

		}
	}

	private void reportShareMenuEvent(Context context) {
		ReportManager2 reporter = new ReportManagerDelegate(context);
		Report report;
		// When reporting is unavailable the event is dropped, not queued.
		if(reporter.isAvailable2()){
			report = ReportBuilder.create("event");
			report.put("event", "promotion_share_initiate");
			report.put("feature", "Promotion");
			report.put("trigger", "Context - Menu");
			report.put("category", "Share");
			report.put("action", "Initiate Share");
			report.put("label", "In-App");
			reporter.report2(report);
			Log2.debug("REPORT", "reportEventShareMenu");
		}
	}

	private void updateShareMenuVisibility() {
		if (shareMenuItem != null) {
			FragmentActivity activity = getActivity();
			if ((activity != null) && (shareMenuItem != null)) {
				// The config switch takes precedence: when it is off, the item is hidden whatever
				// the user setting says. When it is on, the item follows ShareSettings "enabled",
				// which defaults to true.
				if (ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.ENABLE_SHARE_MENU_OPTION)) {
					boolean enabled = ShareSettings.getBoolean(activity, "enabled", true);
					shareMenuItem.setVisible(enabled);
				}else {
					shareMenuItem.setVisible(false);
				}
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Relies on menuId equalling menuOrder, as set in onInitializeAttributes.
		shareMenuItem = menu.findItem(menuId);
		updateShareMenuVisibility();
	}
	@Override
	protected boolean prepareReport(Report report) {

		report.put("event", "application_header_context_menu");
		report.put("feature", "General");
		report.put("category", "Application");
		report.put("action", "Header - Context Menu");
		report.put("interactive", "true");
		report.put("userInitiated", "true");
		report.put("label", "Share");

		return true;
	}

	@Override
	public boolean onMenuItemSelected() {
		// The selection is reported even when no activity is attached. In that case the dialog is
		// skipped and false is returned.
		reportMenuSelected();

		boolean isSelected = false;

		if (getActivity() != null) {
			showShareDialog();

			isSelected = true;
		}

		return isSelected;
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		menuTitle = context.getText(ResourceIds.StringRes.share_menu_text);
		menuOrder = context.getResources().getInteger(ResourceIds.IntegerRes.menu_share);
		// Using the order value as the item id lets onCreateOptionsMenu find the item with
		// menu.findItem(menuId).
		menuId = menuOrder;
		menuIcon = ResourceIds.DrawableRes.share_menu;
	}
}
