/*
 * Supplies the no-ads menu item. Its title, order and id come from resources in onAttach, and
 * MonetizationAdsConfig sets its visibility each time the menu is prepared. Selecting it records a
 * payment trigger event. It then starts phone activation for an unregistered user, or else picks a
 * purchase path from configuration: browser checkout, the payment-mode check, or one of the two
 * message dialogs built in onCreateDialog.
 */
package com.zenrivio.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.app.AlertDialogEx;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.component.MonetizationAdsConfig;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.MessageUtils;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

public class MonetizationNoAdMenuFragment extends MenuFragment
{
	private static final int DIALOG_BUYNOW_INTERIM = 1;
	private static final int DIALOG_GO_TO_PC = 2;

	/**
	 * Sends the fixed payment_flow_trigger event only when the report manager says it is
	 * available. Otherwise nothing is recorded.
	 */
	private void reportGoPremiumEvent() {
		ReportManager2 reportMGR = new ReportManagerDelegate(getActivity());
		if (reportMGR.isAvailable2() == true) {
			Report report = ReportBuilder.create("event");
			report.putField("event",
					"payment_flow_trigger");
			report.putField("feature", "General");
			report.putField("category", "Payment");
			report.putField("action", "Payment Triggered");
			report.putField("trigger", "Monetization Ad Menu Go Premium");
			report.putField("interactive", String.valueOf(true));
			report.putField("userInitiated", String.valueOf(true));

			reportMGR.report2(report);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		final FragmentActivity activity = getActivity();

		// Nothing changes, not even the super call, while getActivity() is null.
		if (activity != null)
		{
			super.onPrepareOptionsMenu(menu);

			MenuItem menuItem = menu.findItem(menuId);

			if (menuItem != null)
			{
				menuItem.setVisible(MonetizationAdsConfig.NO_ADS_MENU.isDisplayed(activity));
			}
		}
	}

	@Override
	public boolean onMenuItemSelected()
	{
		Bundle args;
		boolean result = true;

		// Reported before any branch, so the event is sent whether the user goes on to activate or
		// to buy.
		reportGoPremiumEvent();
		if (false == PreferenceUtils.getBoolean(getActivity(), "user_registered")) {
			args = new Bundle();
			args.putInt("trigger_id", 4);
			args.putString("action_after_activation",	
					"mcafee.intent.action.main.menu_buynow");
			this.extras = args;
			// Only this branch can return false, by passing on the result of launchAction. Every
			// other branch returns true.
			result = launchAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
		} else {

			final Context ctx = getActivity().getApplicationContext();

			// ODT specific "Go Premium" flow
			ConfigManager config = ConfigManager.getInstance(ctx);
			// Browser checkout is checked before ODT. With neither enabled, the buy-now interim
			// dialog is shown.
			if (config.isBrowserCheckoutEnabled()) {
				ODTUtils.startBuyCommandInBrowser(getActivity());
			} else {
				if (ODTUtils.isODTEnabled(ctx)) {
					final int method = ODTUtils.getPaymentMethod(ctx);
					// A payment method of 0 gets DIALOG_GO_TO_PC. Any other value goes to
					// ODTUtils.checkPaymentMode.
					if (0 == method) {
						showDialog(DIALOG_GO_TO_PC);
					} else {
						ODTUtils.checkPaymentMode(getActivity(), null, false);
					}
				} else {
					showDialog(DIALOG_BUYNOW_INTERIM);
				}
			}
		}

		return result;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		menuTitle =  context.getResources().getString(ResourceIds.StringRes.monetization_no_ad_menu_title);
		menuOrder = context.getResources().getInteger(ResourceIds.IntegerRes.menu_no_ad);
		// The item id reuses the order value, so both equal the integer resource menu_no_ad.
		menuId = menuOrder;
	}

	@Override
	protected Dialog onCreateDialog(int dialog_id)
	{
		// Needs a live activity, since getActivity() is dereferenced here and again for each
		// builder.
		final Context ctx = getActivity().getApplicationContext();
		Dialog alertdlg;
		final int MSG_DLG_OK = 1; 

		if ( DIALOG_GO_TO_PC == dialog_id )
		{
			String msgStr = getString(ResourceIds.StringRes.ws_payment_go_to_pc);

			// The go-to-PC message is filled with the server login URL, read as a string config.
			// Its title is the product name.
			String url = ConfigManager.getInstance(ctx).getStringConfig(
					ConfigManager.Configuration.SERVER_LOGIN_URL);

			msgStr = StringFormatter.format(msgStr,
					new String[] { url });

			alertdlg = new AlertDialogEx.DialogBuilder(getActivity())
			.setMessage(msgStr)
			.setTitle(
					ProductInfo.getString(ctx, "product_name"))
					.setButton(ResourceIds.StringRes.ok_string, MSG_DLG_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			// Only the go-to-PC dialog gets MessageUtils.searchKeyListener.
			alertdlg.setOnKeyListener(MessageUtils.searchKeyListener);
		}
		else if ( DIALOG_BUYNOW_INTERIM == dialog_id )
		{  
			String msgStr = getString(ResourceIds.StringRes.ws_payment_buy_now_interim);

			String prodName = RegPolicyManager.getInstance(ctx).getApplicationName();
			try 
			{
				// If this config read throws UseConfigSpecificMethod, msgStr stays the raw
				// resource string. The title still uses the application name.
				String url = ConfigManager.getInstance(ctx)
						.getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
				msgStr = StringFormatter.format(msgStr,
						new String[] { prodName, url });
			} catch (UseConfigSpecificMethod e) {}

			alertdlg = new AlertDialogEx.DialogBuilder(getActivity())
			.setTitle(prodName)
			.setMessageText(msgStr,true)
			.setTextButton(getString(ResourceIds.StringRes.ok_string), MSG_DLG_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		}
		else
		{
			alertdlg = super.onCreateDialog(dialog_id);
		}

		return alertdlg;

	}

}
