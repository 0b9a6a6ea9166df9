/*
 * Builds the About dialog for the menu. On the first call that has an activity, it fills a cached
 * builder with a title, a message built from product info and string resources, and an OK button.
 * Each call with an activity then creates a fresh dialog from that builder and attaches a key
 * listener that swallows the search key.
 */
package com.zenrivio.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.zenrivio.app.AboutMenu;
import com.zenrivio.app.AppDialog;
import com.zenrivio.product.ProductInfo;
import com.ixsarix.utils.StringFormatter;
import com.quavevex.suite.movistarar.R;

public class TefAboutMenu extends AboutMenu {
	// Consumes the search key so it does not act on the dialog
	private static final DialogInterface.OnKeyListener menuKeyListener = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(final DialogInterface dialog, final int keyCode,
	                KeyEvent event) {
			return KeyEvent.KEYCODE_SEARCH == keyCode;
		}
	};
	
	private static final DialogInterface.OnClickListener dismissButtonListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			dialog.dismiss();
		}
	}; 
	
	/**
	 * Built once and then reused, so the message keeps the product info read on that first call.
	 */
	private AppDialog.Builder dialogBuilder = null;

	private String getVersionCode(){
		return String.valueOf(ProductInfo.getInt(this.getActivity(), "product_verCode"));
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog alertDialog = null;
		final Context context = getActivity(); 
		
		// With no attached activity, nothing is built and null is returned.
		if(null != context) {
			if(null == dialogBuilder) {
				dialogBuilder = new AppDialog.Builder(context) ;
				dialogBuilder.setTitle(R.string.menu_about);

				final boolean trialVersion = !ProductInfo.getBoolean(context,
						"is_fullVersion");

				final String aboutFeedBackUrl = getString(R.string.about_feedback_url);
				final String serviceUrl = getString(R.string.service_url);
				final String legalUrl = getString(R.string.legal_url);
				String url = StringFormatter.format(aboutFeedBackUrl,
						new String[] { serviceUrl });


				final String aboutMessage;

				String companyName=getString(R.string.company_name);
				// The full version gets about_msg with the product name, version name, feedback
				// URL and legal URL. The trial gets the simplified text with the numeric version
				// code as a fifth argument. In both cases StringFormatter then fills in the
				// company name.
				if (!trialVersion) {
					aboutMessage = StringFormatter
						.format(getString(R.string.about_msg,ProductInfo.getString(context,"product_name"),
							ProductInfo.getString(context, "product_verName"),
							url,legalUrl),
							new String []{companyName});
				} else {
					aboutMessage = StringFormatter.format(getString(R.string.about_msg_simplified_version,ProductInfo.getString(context,"product_name"),
						ProductInfo.getString(context, "product_verName"), url,legalUrl,getVersionCode()),new String []{companyName});
				}
				dialogBuilder.setMessage(aboutMessage);
				dialogBuilder.setCancelable(true);
				dialogBuilder.setButton(R.string.ok_string, 0, dismissButtonListener);
			}
			alertDialog = dialogBuilder.create();
			alertDialog.setOnKeyListener(menuKeyListener);
		}			
		return alertDialog;
	}	
}
