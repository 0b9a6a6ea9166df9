/*
 * Feature card for the capture-camera feature, which needs the camera permission. With the
 * permission, selecting the card shows a dialog; without it, the permission is requested. The
 * dialog is created through onCreateDialog and createMugshotDialog. Each showing passes through
 * onPrepareDialog, which sends a screen report. The dialog text inserts the web account name and
 * links the link text to the configured server login URL, falling back to a fixed URL when the
 * config lookup throws.
 */
package com.ixsarix.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.AppDialog;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.ProvisionedLinkSpan;
import com.ixsarix.utils.StringFormatter;

public class MugshotEntryFragment extends FeatureFragment {

	protected static final String tag = MugshotEntryFragment.class.getSimpleName();
	/**
	 * Used both as the dialog key and as the permission request code.
	 */
	private final int dialogId = 2;
	
	/**
	 * Returns null when detached, in which case no dialog is created for this id.
	 */
	private Dialog createMugshotDialog() {
		Dialog dialog = null;

		final Activity activity = getActivity();
		if(activity != null) {
			DeviceManager.getInstance((Context) activity);
		
			AppDialog.DialogBuilder builder = new AppDialog.DialogBuilder(activity);
			builder.setIcon(0);
			builder.setCancelable(false);
			
			LayoutInflater inflater = LayoutInflater.from(activity);
			View view = inflater.inflate(R.layout.mugshot_deviceadmin_popup_warn, null);			
			TextView view_details = (TextView) view.findViewById(R.id.mugshot_details);
			String mugshotInfo = getString(R.string.ws_mugshot_info);
			String webAccountName = getString(R.string.ws_mugshot_web_account);
			
			// Formatting and linking happen only when both strings are non-empty; otherwise the
			// layout's own text is left as is.
			if(!TextUtils.isEmpty(webAccountName) && !TextUtils.isEmpty(mugshotInfo)) {
				mugshotInfo = StringFormatter.format(mugshotInfo, new String[] {webAccountName});
				String mugshotLinkStr = getString(R.string.ws_mugshot_link);
				mugshotLinkStr = StringFormatter.format(mugshotLinkStr, 
						new String[] {webAccountName});			
				String[] linkStr = new String[] {mugshotLinkStr, mugshotLinkStr};
				// Fallback used only when the config lookup throws UseConfigSpecificMethod.
				String urlLocation = "https://home.vendor.example";
				
				try {
					urlLocation = ConfigManager.getInstance(getActivity().getApplicationContext())
							.getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
				} catch (UseConfigSpecificMethod e1) {
					Log2.debug(tag,"Exception while retrieving server url. So setting vendor home as https://home.vendor.example");
				}
				
				StringFormatter.setHtmlText(view_details, mugshotInfo);
				
				ProvisionedLinkSpan ls = new ProvisionedLinkSpan(getActivity());
				
				// The builder starts from the HTML-rendered text, so the formatting set just above
				// is kept. linkifyAll receives the plain string, the link texts and the URL, and
				// the builder becomes the view's text.
				SpannableStringBuilder ssb = new SpannableStringBuilder(view_details.getText());
				ls.linkifyAll(view_details, linkStr, 
						view_details.getText().toString(), urlLocation, 
						ssb);
				
				view_details.setText(ssb, TextView.BufferType.SPANNABLE);
			}
			
			builder.setTitle(R.string.ws_mugshot_entry_title);
			builder.setCancelable(true);
			builder.setView(view);
			
			// Close dismisses through the same id that showDialog used.
			builder.setNegativeButton(R.string.btn_close, 0, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(dialogId);
				}
			});

			dialog = builder.create();
		}
		
		return dialog;
	}

	@Override
	public String getFeatureName() {
		return "CaptureCam";
	}

	/**
	 * Runs on every showing, not just creation, so each display of this dialog produces one
	 * report.
	 */
	@Override
	protected void onPrepareDialog(int key, Dialog dlg) {
		super.onPrepareDialog(key, dlg);
		if (dialogId == key)
			reportCaptureCamScreen(getActivity());		
	}
	
	/**
	 * Sends a screen-view report only when the reporting service says it is available; otherwise
	 * nothing is recorded.
	 */
	private void reportCaptureCamScreen(Context context)
	{
		ReportManager2 reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable2()) {
        	Report report = ReportBuilder.create("screen");
        	report.put("screen", "Find Device - Capture Cam");
        	report.put("feature", "Security");
        	report.put("userInitiated", "true");
            reportManager.report2(report);
            Log2.debug("REPORT", "reportScreenFindCaptureCam");
        }
	}
	
	@Override
	public String[] getRequiredPermissions() {
		return new String[] { Manifest.permission.CAMERA };
	}

	/**
	 * Returns true in both branches. When permission is missing, the request is made with request
	 * code 2 and the dialog is not shown yet.
	 */
	@Override
	public boolean onActionSelected() {
		if (PermissionUtil.hasAllRuntimePermissions(getActivity(), getRequiredPermissions())) // Permission granted
		{
			showDialog(dialogId);
			return true;
		}
		
		requestPermissions(getRequiredPermissions(), dialogId);
		return true;
	}

	/**
	 * permissionRequired marks the card as depending on the permissions from
	 * getRequiredPermissions.
	 */
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		featureName = context.getString(R.string.feature_mugshot);
		iconId = R.drawable.ws_capturecam;
		disabledIconId = R.drawable.ws_capturecam_disabled;
		title = context.getText(R.string.ws_mugshot_entry_title);
		permissionRequired = true;
	}

	/**
	 * Only id 2 produces a dialog; other ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return (dialogId == id ? createMugshotDialog() : null);
	}
}
