/*
 * Shows whether web protection and Wi-Fi protection are on, plus a Wi-Fi risk panel, and runs the
 * guides and dialogs that push the user to turn them on. The feature flags set in
 * onInitializeAttributes decide which storages onCreate fetches and which rows onViewCreated
 * shows. Between onStart and onStop, the storages and the WiFiRiskManager report changes back
 * through onStorageChanged and the risk callbacks. When the pane is shown, onHiddenChanged runs a
 * chain: permission guide (request 10004), then accessibility guide (request 2), then reminder
 * dialogs, each step falling through when it has nothing to do.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.browser.BrowserUtils;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.result.WifiRisk;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.DialogBuilder;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wifi.WiFiRiskManager;
import com.zenrivio.wifi.storage.WiFiSettingsStorage;
import com.zenrivio.wifi.storage.WiFiStorageAgent;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.utils.StringFormatter;

/**
 * Site Advisor Main Screen
 */
public final class SAMMSMainFragment extends SubPaneFragment implements
		EditableStorage.ChangeListener, WiFiRiskManager.WiFiRiskListener {

	/**
	 * True when onCreate received a saved state; showReminderDialogs then shows nothing, so a
	 * recreated fragment does not pop the reminders again.
	 */
	private boolean restored;
	/**
	 * Fetched in onCreate only when saFeature is already true; while null, isSaProtectionOn
	 * reports false and onStart/onStop skip the listener.
	 */
	private SaSettings saStorage = null;
	/**
	 * Fetched in onCreate only when wifiFeature is already true; while null, isWifiProtectionOn
	 * reports false.
	 */
	private WiFiSettingsStorage wifiStorage = null;
	/**
	 * Last web-protection state drawn into saState; updateSaState compares against it to skip
	 * redrawing an unchanged state.
	 */
	private boolean saEnabled = false;
	/**
	 * Last Wi-Fi protection state drawn into wifiState, compared the same way by updateWifiState.
	 */
	private boolean wifiEnabled = false;
	/**
	 * Set from the component config in onInitializeAttributes; gates the Wi-Fi row, storage, panel
	 * and dialogs.
	 */
	private boolean wifiFeature = false;
	private boolean saFeature = false;
	/**
	 * When true, pressing Done on a preference dialog that leaves protection off chains into the
	 * reminder dialog (id 4); showReminderDialogs sets it true, checkPermissionsAndPrompt sets it
	 * false.
	 */
	private boolean popupEnabled = true;
	/**
	 * True until the accessibility guide has been launched once by this fragment instance;
	 * launchAccessibilityGuide clears it.
	 */
	private boolean accessibilityGuideShown = true;
	private boolean remindersPending = false;
	private boolean reserved = false;

	private ImageView saIndicator;
	private TextView saState;
	private ImageView wifiIndicator;
	private TextView wifiState;

	private ViewGroup wifiStatePanel;
	private ImageView wifiStateIndicator;
	private TextView wifiStateText;
	/**
	 * Shared risk manager fetched in onInitializeAttributes; refreshWifiState reads its current
	 * risk level and this fragment listens to it between onStart and onStop.
	 */
	private WiFiRiskManager wifiManager;

	/**
	 * Updates Wi-Fi setting's state.
	 */
	private void updateWifiState(boolean enabled, boolean forced) {

		// With forced false, an unchanged state returns without touching the views; onViewCreated
		// passes true because freshly inflated views do not yet show the cached state.
		if (forced || wifiEnabled != enabled) {
			wifiEnabled = enabled;
			RiskLevel level = RiskLevel.Safe;
			int color = ResourceIds.ColorRes.text_safe;
			int stateId = ResourceIds.StringRes.state_on;
			if (wifiEnabled) {
				wifiState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				level = RiskLevel.Reminding;
				color = ResourceIds.ColorRes.text_reminder;
				stateId = ResourceIds.StringRes.state_off;
				wifiState.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						ResourceIds.DrawableRes.ic_right_arrow, 0);
			}
			// Renders the title in default color and the on/off word in the state color; masking
			// with 0xFFFFFF drops the alpha byte so %06X prints six digits, e.g. 0xFF4CAF50
			// becomes 4CAF50.
			String format = "<font>%s</font>" + "<font color=\"#%06X\">%s  </font>";
			String text = String.format(format, 
					getString(ResourceIds.StringRes.wifi_popup_settings_pref_title), 
					getResources().getColor(color) & 0xFFFFFF,
				    getString(stateId));
			// The enum ordinal is used as the drawable level, so the indicator's level-list picks
			// the image for that risk level.
			wifiIndicator.setImageLevel(level.ordinal());
			wifiState.setText(Html.fromHtml(text));
		}
	}

	/**
	 * start WiFiSecurity grant permission guide
	 * @param permissions
	 */
	private void startPermissionGuide(String[] permissions) {
		// Nothing to request, so no guide is started.
		if(permissions == null || permissions.length == 0){
			return ;
		}
		Bundle bd = new Bundle();
		bd.putString("title", getString(ResourceIds.StringRes.sa_permission_tutorial_wifi_title));
		// The description switches to the single-permission wording when only one permission is
		// denied.
		if(permissions.length > 1){
			bd.putString("description", getString(ResourceIds.StringRes.sa_permission_tutorial_wifi_desc));
		}else{
			bd.putString("description", getString(ResourceIds.StringRes.sa_permission_tutorial_wifi_desc_one));
		}
		bd.putStringArray("permissions", permissions);
		bd.putString("Trigger", "Wi-Fi Security");
		
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing guide activity in the task instead of
		// stacking a second copy.
		Intent intent = GuideIntentFactory.createIntent(getActivity(), 
				"mcafee.intent.action.permission_guide");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bd);
		// The result is handled in onActivityResult under the same code 10004.
		startActivityForResult(intent, 10004);
	}
	
	/**
	 * Shows the safe Wi-Fi state by hiding the risk panel.
	 */
	private void showWifiSafeState() {
		hideWifiStatePanel();
	}

	/**
	 * Shows the risk panel in reminder style for an open Wi-Fi network; tapping the text opens the
	 * Wi-Fi security sub-pane set up in onViewCreated.
	 */
	private void showWifiMediumRisk() {
		// wifiStatePanel and its children are bound only in onViewCreated. Running this before
		// that would dereference null.
		UiThread.post(new Runnable() {

			@Override
			public void run() {
				wifiStatePanel.setVisibility(View.VISIBLE);
				wifiStateIndicator.setImageLevel(RiskLevel.Reminding.ordinal());
				wifiStateText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						ResourceIds.DrawableRes.ic_right_arrow, 0);
				wifiStateText.setText(getString(ResourceIds.StringRes.sa_openwifi_found)
						+ " ");
				wifiStateText.setTextColor(ContextCompat.getColor(getContext(),
						ResourceIds.ColorRes.text_reminder));
			}
		});
	}

	/**
	 * Same as showWifiMediumRisk but with the risk level, attack text and risk color; also posted
	 * to the UI thread and also needing the views bound in onViewCreated.
	 */
	private void showWifiHighRisk() {
		UiThread.post(new Runnable() {

			@Override
			public void run() {
				wifiStatePanel.setVisibility(View.VISIBLE);
				wifiStateIndicator.setImageLevel(RiskLevel.Risk.ordinal());
				wifiStateText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						ResourceIds.DrawableRes.ic_right_arrow, 0);
				wifiStateText.setText(getString(ResourceIds.StringRes.sa_wifi_attack)
						+ " ");
				wifiStateText.setTextColor(ContextCompat.getColor(getContext(),
						ResourceIds.ColorRes.text_risk));
			}
		});
	}

	/**
	 * Creates reminder dialog.
	 */
	private Dialog createReminderDialog() {
		FragmentActivity activity = getActivity();
		Dialog dialog = null;
		if (activity == null) {
			return null;
		}
		DialogBuilder.Builder builder = new DialogBuilder.Builder(
				activity);
		builder.setIcon(0);

		// Defaults to true so a feature without storage never counts as off in the title choice
		// below.
		boolean saEnabled = true;
		boolean wifiEnabled = true;
		if (saStorage != null) {
			saEnabled = isSaProtectionOn(activity);
		}
		if (wifiStorage != null) {
			wifiEnabled = isWifiProtectionOn(activity);
		}

		// Title picks the combined, web-only or Wi-Fi-only message; when both are on, no title is
		// set.
		if (!saEnabled && !wifiEnabled) {
			builder.setTitle(ResourceIds.StringRes.web_wifi_security_reminder_dialog_msg);
		} else {
			if (!saEnabled) {
				builder.setTitle(ResourceIds.StringRes.web_security_reminder_dialog_msg);
			} else if (!wifiEnabled) {
				builder.setTitle(ResourceIds.StringRes.wifi_security_reminder_dialog_msg);
			}
		}
		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(
				ResourceIds.StringRes.sa_security_reminder_dialog_btn_later,
				0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Choosing this button stores false under the reminder key, which makes shouldShowReminder
		// return false from then on.
		builder.setNegativeButton(
				ResourceIds.StringRes.sa_security_reminder_dialog_btn_no,
				1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						disableReminder();
						dialog.dismiss();
					}
				});
		dialog = builder.create();

		return dialog;
	}

	/**
	 * Creates Wi-Fi preference dialog.
	 */
	private Dialog createWifiPreferenceDialog() {
		Dialog dialog = null;
		final Activity activity = getActivity();
		if(activity != null) {
			DialogBuilder.Builder builder = new DialogBuilder.Builder(getActivity());
			// The inflated layout is the dialog body; the preference toggles it holds are not
			// wired here.
			LayoutInflater inf = getLayoutInflater();
			View v = inf.inflate(ResourceIds.LayoutRes.wifi_popup_auto_preference,
					null);
			builder.setCancelable(false);
			builder.setPositiveButton(ResourceIds.StringRes.btn_done,
					1,
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Protection is read when Done is pressed, so it reflects whatever the
							// user changed in the dialog body.
							boolean wifiProtection = isWifiProtectionOn(activity);
							dialog.dismiss();
							if(popupEnabled && wifiProtection != true) {
								showDialog(4);
							}
						}
					});
			builder.setView(v);
			builder.setTitle(ResourceIds.StringRes.wifi_popup_settings_title);
			dialog = builder.create();
		}		
		return dialog;
	}

	/**
	 * Creates combined Wi-Fi and Site Advisor preference dialog.
	 */
	private Dialog createWifiSaPreferenceDialog() {
		Dialog dialog = null;
		final Activity activity = getActivity();
		if(activity != null) {
			DialogBuilder.Builder builder = new DialogBuilder.Builder(getActivity());
			LayoutInflater inf = LayoutInflater.from(getActivity());
			View v = inf.inflate(
					ResourceIds.LayoutRes.wifi_sa_popup_auto_preference, null);
			builder.setCancelable(false);
			builder.setPositiveButton(ResourceIds.StringRes.btn_done,
					1,
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The reminder follows if either protection is still off after the
							// user closes this combined dialog.
							dialog.dismiss();
							boolean saPopup = isSaProtectionOn(activity);
							boolean wifiPopup = isWifiProtectionOn(activity);
							if (popupEnabled && (saPopup != true || wifiPopup != true))
								showDialog(4);
						}
					});
			builder.setView(v);
			builder.setTitle(ResourceIds.StringRes.wifi_sa_popup_settings_title);
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * Creates Site Advisor preference dialog.
	 */
	private Dialog createSaPreferenceDialog() {
		Dialog dialog = null;
		final Activity activity = getActivity();
		if(activity != null) {
			DialogBuilder.Builder builder = new DialogBuilder.Builder(activity);
			LayoutInflater inf = LayoutInflater.from(activity);
			View v = inf.inflate(ResourceIds.LayoutRes.sa_popup_auto_preference,
					null);
			builder.setCancelable(false);
			builder.setPositiveButton(ResourceIds.StringRes.btn_done,
					1,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Read before dismiss, as in the Wi-Fi dialog; the reminder follows
							// only on the automatic path with web protection still off.
							boolean saProtection = isSaProtectionOn(activity);
							dialog.dismiss();
							if (popupEnabled && saProtection != true) {
								showDialog(4);
							}
							
						}
					});
			builder.setView(v);
			builder.setTitle(ResourceIds.StringRes.sa_popup_settings_title);
			dialog = builder.create();
		}
			
		return dialog;
	}

	/**
	 * Shows reminder dialogs.
	 */
	private void showReminderDialogs() {
		FragmentActivity activity = getActivity();
		boolean saEnabled = false;
		boolean wifiEnabled = false;

		if (activity == null) {
			return;
		}
		// Both states are read fresh from storage here, not taken from the cached
		// saEnabled/wifiEnabled fields.
		saEnabled = isSaProtectionOn(activity);
		wifiEnabled = isWifiProtectionOn(activity);
		// Marks this as the automatic path, so Done on the chosen dialog can chain into the
		// reminder.
		popupEnabled = true;
		
		if (shouldShowReminder() == true && restored == false) {
			// With both features, one dialog covers what is off: combined if both are off, else
			// the single one; nothing shows if both are on. With one feature, only that feature's
			// dialog can appear.
			if (this.wifiFeature == true && this.saFeature == true) {
				if (!saEnabled && !wifiEnabled) {
					showDialog(WIFI_SA_POP);
				} else if (!wifiEnabled) {
					showDialog(WIFI_POP);
				} else if (!saEnabled) {
					showDialog(SA_POP);
				}
			} else {
				if (this.saFeature == true && !saEnabled) {
					showDialog(SA_POP);
				} else if (this.wifiFeature == true && !wifiEnabled) {
					showDialog(WIFI_POP);
				}
			}
		}
	}

	private boolean shouldShowReminder() {
		// Defaults to true, so reminders show until the user picks the reminder dialog's negative
		// button.
		return PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("sa_pref_protection_show_reminder_key", true);
	}

	private void disableReminder() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sa_pref_protection_show_reminder_key", false);
		// commit writes synchronously, so the next shouldShowReminder call already sees false.
		editor.commit();
	}

	private void refreshWifiState() {
		// The panel appears only with the feature on, a manager present and protection on; Low,
		// unknown levels and every other case hide it, Medium and High show it.
		if (wifiFeature == true && wifiManager != null) {
			if (isWifiProtectionOn(getActivity())) {
				WifiRisk.RiskLevel level = wifiManager.getRiskLevel();
				switch (level) {
				case Low:
					showWifiSafeState();
					break;
				case Medium:
					showWifiMediumRisk();
					break;
				case High:
					showWifiHighRisk();
					break;
				default:
					showWifiSafeState();
				}
			} else {
				hideWifiStatePanel();
			}
		} else {
			hideWifiStatePanel();
		}
	}

	private void hideWifiStatePanel() {
		// Posted to the UI thread like the show methods, so refreshWifiState can be called from
		// the risk listener callbacks.
		UiThread.post(new Runnable() {

			@Override
			public void run() {
				wifiStatePanel.setVisibility(View.GONE);

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 10004 is the permission guide started in startPermissionGuide; any exception while
		// handling it, including from the BaseActivity cast, is only logged.
		if(requestCode == 10004) {
			try {
				handlePermissionResult(resultCode);
			} catch (Exception e) {
				Log2.debug(TAG, "exception when handle activity result", e);
			}
		} else if (requestCode == LAUNCH_REQUEST_CODE_ACCESSIBILITY) {
			// Returning from the accessibility guide, whatever its result, moves on to the
			// reminder dialogs.
			setRemindersPending(true);
		}
	}

	private void handlePermissionResult(int resultCode) {
		final Activity activity = getActivity();
		if(activity == null) {
			return ;
		}
		// Only an OK result from the guide leads to a real permission request; any other result
		// skips straight to the accessibility guide.
		if(resultCode == Activity.RESULT_OK) {
			final String[] permissions = getRequiredPermissions();
			if(permissions == null || permissions.length == 0) {
				return ;
			}
			// Reports which of the required permissions are still denied before asking; the
			// callback reports the outcome of the actual requests.
			PermissionUtil.reportPermissionEvent(activity, "Wi-Fi Security", PermissionUtil.filterDeniedPermissions(activity, permissions), null);
			((BaseActivity) activity).requestPermissions(
					permissions,
					new BaseActivity.PermissionCallback() {

						@Override
						public void onPermissionsResult(
								String[] permissions,
								boolean[] result,
								String[] requests,
								boolean[] requestResults) {
							PermissionUtil.reportPermissionEvent(activity.getApplicationContext(), "Wi-Fi Security", requests, requestResults);
							// One toast at most: the loop stops at the first denied permission.
							for(int i = 0; i < result.length; i++){
								if(!result[i]){
									ToastFactory
									.createWithResId(getActivity(),
											ResourceIds.StringRes.ws_no_permissions_tips,
											1).show();
									break;
								}
							}
							// Whatever the permission outcome, the chain continues: accessibility
							// guide if it launches, otherwise the reminder dialogs.
							boolean activityLaunched = launchAccessibilityGuide(activity);
							setRemindersPending(!activityLaunched);
						}
						
					});
		} else {
			boolean activityLaunched = launchAccessibilityGuide(activity);
			setRemindersPending(!activityLaunched);
		}
	}

	private boolean launchAccessibilityGuide(final Activity activity) {
		boolean launched = false;
		boolean restricted = BrowserUtils.isBrowserRestricted(activity);
		// show this prompt only once
		if (accessibilityGuideShown && restricted && saFeature) {
			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Web protection is stored as on before the guide opens; isSaProtectionOn
					// still reports off while the browser stays restricted.
					SAStorageAgent.getInstance(activity).getEditor()
					.putBoolean("protection", true).commit();
				}
			});
			accessibilityGuideShown = false;
			Intent intent = GuideIntentFactory.createIntent(activity,
					"mcafee.intent.action.accessibility_guide");
			intent.putExtra("icon",
					ResourceIds.DrawableRes.accessibility_icon_web_protect);
			intent.putExtra("title", getString(ResourceIds.StringRes.sa_as_guide_title));
			intent.putExtra("desc",
					getString(ResourceIds.StringRes.sa_as_guide_description));
			Intent target = new Intent("mcafee.intent.action.main.sa");
			// The guide's target carries this flag so that the shown pane skips the permission and
			// accessibility guides when relaunched through it.
			target.putExtra("accessibility:self_launch", true);
			intent.putExtra("base-activity", target);
			String appName = activity.getString(ResourceIds.StringRes.app_short_name);
			intent.putExtra("product-name", appName);
			intent.putExtra("initiate-feature", "Web Protection");
			// The app's short name is placed into the steps text, so the guide names this app.
			String steps = StringFormatter.format(getString(ResourceIds.StringRes.steps_enable_accessibility), new String[]{appName});
			intent.putExtra("steps", steps);
			// The result returns to onActivityResult under LAUNCH_REQUEST_CODE_ACCESSIBILITY,
			// which shows the reminders.
			startActivityForResult(intent, LAUNCH_REQUEST_CODE_ACCESSIBILITY);
			launched = true;
		}
		return launched;
	}
	
	/**
	 * Only true triggers the reminder dialogs; errors from showing them are logged, not thrown.
	 */
	private void setRemindersPending(boolean pending) {
		remindersPending = pending;
		if(remindersPending == true) {
			try {
				showReminderDialogs();
			} catch (Exception e) {
				Log2.warn(TAG, "error", e);
			}
		}
	}
	
	/**
	 * Runs when the user taps a state row: the same dialog choice as showReminderDialogs, but
	 * always (no reminder key or restored check) and with popupEnabled false so Done does not
	 * chain the reminder.
	 */
	private void checkPermissionsAndPrompt(final Context context) {
		boolean saEnabled = false;
		boolean wifiEnabled = false;
		saEnabled = isSaProtectionOn(context);
		wifiEnabled = isWifiProtectionOn(context);
		popupEnabled = false;
		if (this.wifiFeature == true && this.saFeature == true) {
			if (!saEnabled && !wifiEnabled) {
				showDialog(WIFI_SA_POP);
			} else if (!wifiEnabled) {
				showDialog(WIFI_POP);
			} else if (!saEnabled) {
				showDialog(SA_POP);
			}
		} else {
			if (this.saFeature == true && !saEnabled) {
				// The single-feature web branch drops any earlier SA_POP dialog before showing it
				// again.
				removeDialog(SA_POP);
				showDialog(SA_POP);
			} else if (this.wifiFeature == true && !wifiEnabled) {
				showDialog(WIFI_POP);
			}
		}
	}
	
	private boolean isWifiProtectionOn(Context context) {
		if (context == null || wifiStorage == null) {
			return false;
		}
		// On requires both the stored flag and SAComponent.lacksRequiredPermissions returning
		// false, so a revoked permission shows as off even with the flag set.
		return wifiStorage.getBoolean("WiFiprotection", false)
				&& !SAComponent.lacksRequiredPermissions(context);
	}
	
	private boolean isSaProtectionOn(Context context) {
		boolean saProtection = false;
		if (context == null || saStorage == null) {
			return false;
		}
		boolean restricted = BrowserUtils.isBrowserRestricted(context);
		// A restricted browser forces off even when the stored flag is true.
		saProtection = (saStorage.getBoolean("protection", false) && !restricted);
		return saProtection;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads both states on every resume, since settings can change while the fragment is
		// paused; refreshWifiState then updates the risk panel.
		if (this.saFeature == true) {
			updateSaState(isSaProtectionOn(getActivity()), false);
		}
		if (this.wifiFeature == true) {
			updateWifiState(isWifiProtectionOn(getActivity()), false);
		}
		refreshWifiState();
	}

	private void updateSaState(boolean enabled, boolean forced) {
		// Unlike updateWifiState, this returns early without an activity, because getString and
		// getResources need one.
		if (getActivity() == null) {
			return;
		}
		if (forced || saEnabled != enabled) {
			saEnabled = enabled;
			RiskLevel level = RiskLevel.Safe;
			int color = ResourceIds.ColorRes.text_safe;
			int stateId = ResourceIds.StringRes.state_on;
			if (saEnabled) {
				saState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				level = RiskLevel.Reminding;
				color = ResourceIds.ColorRes.text_reminder;
				stateId = ResourceIds.StringRes.state_off;
				saState.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						ResourceIds.DrawableRes.ic_right_arrow, 0);
			}
			String formatText = "<font>%s</font>" + "<font color=\"#%06X\">%s  </font>";
			String text = String.format(formatText, getString(ResourceIds.StringRes.mms_main_current), getResources().getColor(color) & 0xFFFFFF,
					getString(stateId));
				
			saIndicator.setImageLevel(level.ordinal());
			saState.setText(Html.fromHtml(text));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recorded before the activity check so restored is set even when onCreate returns early.
		restored = savedInstanceState != null;
		
		final Activity activity = getActivity();
		
		if (activity == null)
			return;

		Log2.debug(TAG, "onCreate");
		// The storages are fetched only if onInitializeAttributes has already set the feature
		// flags by this point.
		if (this.saFeature) {
			this.saStorage = SAStorageAgent.getInstance(activity);
		}
		if (this.wifiFeature) {
			this.wifiStorage = WiFiStorageAgent.getSharedStorage(activity);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		final Activity activity = getActivity();
		boolean advanceGantry = false;
		// The guides and reminders belong to the pane being opened: they come when it is shown,
		// not while it sits hidden on the main screen.
		if (hidden || activity == null)
			return;

		Intent intent = activity.getIntent();
		// The flag is set on the guide's target intent in launchAccessibilityGuide.
		boolean selfLaunch = intent.getBooleanExtra(
				"accessibility:self_launch", false);
		if (!selfLaunch) {
			String[] permissions = getRequiredPermissions();
			if(permissions != null) {
				String[] deniedPermissions = PermissionUtil.filterDeniedPermissions(getActivity(), permissions);
				if(deniedPermissions != null && deniedPermissions.length > 0) {
					// Wi-Fi protection is stored as on in the background before the guide, so it
					// counts as on once the permissions are granted.
					TaskExecutor.execute(new Runnable() {
						
						@Override
						public void run() {
							WiFiStorageAgent.getSharedStorage(activity).getEditor()
							.putBoolean("WiFiprotection", true)
							.commit();
						}
					});

					// Set once the permission guide starts, so the accessibility guide waits for
					// handlePermissionResult instead of starting now.
					advanceGantry = true;
					startPermissionGuide(deniedPermissions);					
				}
			}
			if(!advanceGantry) {
				boolean activityLaunched = launchAccessibilityGuide(activity);
				if (!activityLaunched) {
					setRemindersPending(true);
				}
			}
		} else {
			// The flag is reset on the activity intent so a later opening takes the normal
			// path again.
			intent.putExtra("accessibility:self_launch", false);
			setRemindersPending(true);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Requires an attached activity, unlike onCreate, which returns early without one.
		final Context appContext = getActivity().getApplicationContext();
		
		saIndicator = (ImageView) view.findViewById(ResourceIds.IdRes.sa_indicator);
		saState = (TextView) view.findViewById(ResourceIds.IdRes.sa_state);
		
		wifiIndicator = (ImageView) view.findViewById(ResourceIds.IdRes.wifi_indicator);
		wifiState = (TextView) view.findViewById(ResourceIds.IdRes.wifi_state);
		
		wifiStatePanel = (ViewGroup) view
				.findViewById(ResourceIds.IdRes.sa_wifi_state_panel);
		wifiStateIndicator = (ImageView) view
				.findViewById(ResourceIds.IdRes.sa_wifi_state_indicator);
		wifiStateText = (TextView) view.findViewById(ResourceIds.IdRes.sa_wifi_state);
		wifiStateText.setClickable(true);
		wifiStateText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Opens the Wi-Fi security pane on the "subPaneStack" back stack; any failure
					// is only printed.
					showSubPane(getFragmentManager(),
							WiFiSecurityMainFragment.class.getName(),
							ResourceIds.IdRes.subPane,
							null,
							null,
							"subPaneStack");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		TextView pageTitle = (TextView) view.findViewById(ResourceIds.IdRes.pageTitle);
		TextView pageSummary = (TextView) view
				.findViewById(ResourceIds.IdRes.pageSummary);
		// Title and summary depend on saFeature and wifiFeature, so onInitializeAttributes must
		// have set them before the view is built.
		pageTitle.setText(getPageTitle(appContext));
		pageSummary.setText(getPageSummary(appContext));
		int arrowResId = ResourceIds.DrawableRes.ic_right_arrow;

		// A disabled feature hides its indicator and state row and gets no click listener.
		if (this.saFeature == true) {
			saState.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowResId, 0);
			saState.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					checkPermissionsAndPrompt(appContext);
				}
			});

			updateSaState(isSaProtectionOn(appContext), true);
		} else {
			saState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			saIndicator.setVisibility(View.GONE);
			saState.setVisibility(View.GONE);
		}

		if (this.wifiFeature == true) {
			wifiState.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowResId, 0);
			wifiState.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					checkPermissionsAndPrompt(appContext);
				}
			});

			updateWifiState(isWifiProtectionOn(appContext), true);
		} else {
			wifiState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			wifiIndicator.setVisibility(View.GONE);
			wifiState.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStorageChanged(EditableStorage storage, String name) {
		Log2.debug(TAG, "onStorageChanged");

		// Names are matched against the storage keys, whichever storage fired; web changes redraw
		// the web row, Wi-Fi changes redraw the Wi-Fi row and the risk panel.
		if (name.equals("protection")) {
			updateSaState(isSaProtectionOn(getActivity()), false);
		}
		if (name.equals("WiFiprotection")) {
			updateWifiState(isWifiProtectionOn(getActivity()), false);
			refreshWifiState();
		}

	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		Log2.debug(TAG, "onInitializeAttributes");
		// Sets the fields the base fragment uses for the feature names and layout to inflate.
		mainPageFeature = context.getString(ResourceIds.StringRes.feature_sa_mainpage);
		feature = context.getString(ResourceIds.StringRes.feature_sa);
		layoutResId = ResourceIds.LayoutRes.sa_mms_main;

		wifiFeature = MSSComponentConfig.EWiFiProtection.isEnabled(context
				.getApplicationContext());
		saFeature = MSSComponentConfig.ESiteAdvisor.isEnabled(context
				.getApplicationContext());

		// Fetched only once per fragment; later calls keep the existing manager.
		if (wifiManager == null) {
			wifiManager = WiFiRiskManager
					.getInstance(context.getApplicationContext());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Listeners added here are removed in onStop(). Storages that are null are skipped in both
		// places.
		if (this.saStorage != null) {
			this.saStorage.addListener(this);
		}
		if (this.wifiStorage != null) {
			this.wifiStorage.addListener(this);
		}
		if (wifiManager != null) {
			wifiManager.addListener(this);
		}
		// Without an attached activity no screen report is sent.
		Context context = getActivity() == null ? null : getActivity().getApplicationContext();
		
		if(context != null) {
			reportMainScreen(context);
		}						
	}

	private void reportMainScreen(Context context) {
		ReportManager2 reportManager = new ReportManagerDelegate(
				getActivity().getApplicationContext());

		// Nothing is sent when the report manager says reporting is unavailable.
		if (reportManager.isAvailable2() == false)
			return;
		Report report = ReportBuilder.create("screen");
		String screenName = "Web Security - Main Screen";
		report.addField("screen", screenName);
		report.addField("feature", "Security");
		report.addField("userInitiated", "true");
		reportManager.report2(report);
		Log2.debug("REPORT", "reportScreenWebSecReport");
	}
	
	/**
	 * Returns an empty array, which onHiddenChanged and handlePermissionResult treat as nothing
	 * denied or nothing to request.
	 */
	public String[] getRequiredPermissions() {
		return new String[0];
	}
	
	public String getPageSummary(Context context) {
		String pageSummary = "";
		// With both features the combined intro is used; with web off the Wi-Fi intro is used,
		// also when both are off; with only Wi-Fi off the web intro is used.
		if (saFeature == true && wifiFeature == true) {
			pageSummary = context.getString(ResourceIds.StringRes.mms_main_sa_wp_intro);
		} else if (saFeature == false) {
			pageSummary = context.getString(ResourceIds.StringRes.mms_main_wp_intro);
		} else if (wifiFeature == false) {
			pageSummary = context.getString(ResourceIds.StringRes.mms_main_intro);
		}
		return pageSummary;
	}

	public String getPageTitle(Context context) {
		String pageTitle = "";
		// Follows the same branches as getPageSummary; both features and web only share one title.
		if (saFeature == true && wifiFeature == true) {
			pageTitle = context.getString(ResourceIds.StringRes.mms_sa_main_title);
		} else if (saFeature == false) {
			pageTitle = context.getString(ResourceIds.StringRes.mms_wifi_main_title);
		} else if (wifiFeature == false) {
			pageTitle = context.getString(ResourceIds.StringRes.mms_sa_main_title);
		}
		return pageTitle;
	}
	
	@Override
	public void onConnectionLost() {
		Log2.debug(TAG, "onDisconnect");
		// Losing the Wi-Fi connection re-evaluates the risk panel from the manager's current
		// level.
		refreshWifiState();		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
 		Dialog dialog = null;
		// Dialog ids come from showDialog; an unknown id yields null.
		switch (id) {
		case SA_POP:
			dialog = createSaPreferenceDialog();
			break;
		case WIFI_POP:
			dialog = createWifiPreferenceDialog();
			break;
		case WIFI_SA_POP:
			dialog = createWifiSaPreferenceDialog();
			break;
		case REMINDER_POP:
			dialog = createReminderDialog();
			break;
		}
		return dialog;
	}

	@Override
	public void onStop() {
		// Listeners are removed before super.onStop, in reverse of onStart's registration, so no
		// storage or risk callback reaches a stopped fragment.
		if (wifiManager != null) {
				wifiManager.removeListener(this);
		}
		if (saStorage != null) {
			saStorage.removeListener(this);
		}
		if (wifiStorage != null) {
			wifiStorage.removeListener(this);
		}
		super.onStop();
	}

	/**
	 * Request code for the accessibility guide, separate from the permission guide's 10004.
	 */
	private static final int LAUNCH_REQUEST_CODE_ACCESSIBILITY = 2;
	/**
	 * Dialog ids handled by onCreateDialog; the literal 4 passed to showDialog in the preference
	 * dialogs is REMINDER_POP.
	 */
	private static final int SA_POP = 1;
	private static final int WIFI_POP = 2;
	private static final int WIFI_SA_POP = 3;
	private static final int REMINDER_POP = 4;
	private static final String TAG = "SAMMSMainFragment";
	@Override
	public void onConnect(BasicCredentials credentials) {
		// A new connection may carry a different risk, so the panel is recomputed.
		refreshWifiState();		
	}

	@Override
	public void onRiskChanged(Credentials credentials, WifiRisk risk, Object extra) {
		refreshWifiState();
		
	}
	

}
