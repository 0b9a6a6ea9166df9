/*
 * Drives a setup screen for locating a lost device: it shows GPS and buddy status rows, a summary
 * with a login link, and a staged check flow. On creation it compares required permissions with
 * those granted and may open a permission guide, whose result comes back under request code 10002.
 * The flow runs from onStart when permissions are handled and there is no saved state.
 * advanceStage dispatches on checkStage, and setCheckStage re-enters it, so passing or skipped
 * stages chain into the next until a dialog stops for the user. continueFlow tells the automatic
 * chain apart from manual taps on the GPS row, which act directly without advancing.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.app.PopupDialog;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.ProvisionedLinkSpan;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class MissingDeviceFragment extends SubPaneFragment implements
		GpsStatus.Listener {
	private static final String TAG = MissingDeviceFragment.class
			.getSimpleName();

	/**
	 * Static, so the swap done in onViewCreated for one device model stays in place for any later
	 * instance in the same process; it must be set before the summary is formatted.
	 */
	private static int contentResId = ResourceIds.StringRes.ws_missing_device_content;
	/**
	 * Dialog ids for showDialog, removeDialog and onCreateDialog; only STAGE_ADMIN and STAGE_GPS
	 * get a dialog built in onCreateDialog.
	 */
	private static final int STAGE_ADMIN = 1;
	private static final int STAGE_GPS = 2;
	private static final int STAGE_BUDDY = 3;

	/**
	 * Assigned in onViewCreated; while it is null, isGpsEnabled reports false and the lifecycle
	 * methods skip GPS listener registration.
	 */
	private LocationManager mlocManager;

	/**
	 * Opens the configured login URL. If neither the store nor the build is provisioned, a plain
	 * view intent is used; otherwise the provisioning id is sent either as a browser header bundle
	 * or, with no known browser installed, as a query parameter.
	 */
	private ClickableSpan serverLinkSpan = new ClickableSpan() {
		@Override
		public void onClick(View view) {
			try {
				String url = ConfigManager.getInstance(getActivity())
						.getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
				Intent intent;
				// Both checks must be false for the plain path; a provisioned store or a
				// provisioned build alone sends the id.
				if (!AppConfigStore.getInstance(getActivity()).isProvisioned()
						&& !ConfigManager.getInstance(getActivity()).isProvisionedBuild()) {
					intent = new Intent(Intent.ACTION_VIEW);
				} else {
					String provisioningId = ProductInfo.getValue(getActivity(), "provisioning_id");
					intent = findBrowserIntent();
					if (intent == null) {
						// no known browser, pass the id as a query parameter
						intent = new Intent(Intent.ACTION_VIEW);
						String pidParam = "pid=" + provisioningId;
						url = url.contains("?") ? url + "&" + pidParam : url + "?" + pidParam;
					} else {
						Bundle headers = new Bundle();
						headers.putString("pid", provisioningId);
						intent.putExtra("com.android.browser.headers", headers);
					}
				}
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} catch (UseConfigSpecificMethod e) {
				// When the config lookup throws, nothing is started and the tap only logs.
				Log2.debug(TAG,
						"Exception while retrieving server url. So setting Vendor home as https://home.vendor.example");
			}
		}
	};

	// current step of the setup check flow
	private CheckStage checkStage = CheckStage.invalid;

	// For user manually tap on specific UI element to choose set uninstall
	// protection or gps, flow will be stopped after related dialog closed.
	private boolean continueFlow = true;
	/**
	 * Set in onViewStateRestored: true when there was no saved state, and it gates the automatic
	 * flow in onStart so a restored fragment does not restart it.
	 */
	private boolean freshStart = true;
	/**
	 * True when nothing was missing at onActivityCreated or once the runtime permission callback
	 * has run; onStart needs it before starting the flow.
	 */
	private boolean permissionsHandled = false;

	/**
	 * Sets the stage and immediately re-enters advanceStage, so stages chain synchronously: with
	 * admin active and GPS on, gps leads to checkLocationStage, then setCheckStage(buddy), and
	 * advanceStage then marks the flow finished.
	 */
	private void setCheckStage(CheckStage stage) {
		checkStage = stage;

		advanceStage();
	}

	/**
	 * Both invalid and deviceAdmin enter the admin check; finished makes advanceStage do nothing.
	 */
	private enum CheckStage {
		invalid, deviceAdmin, gps, buddy, finished,
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// feature and layoutResId are fields inherited from SubPaneFragment, set here from
		// resources.
		feature = context.getString(ResourceIds.StringRes.feature_dp_mainpage);
		layoutResId = ResourceIds.LayoutRes.missing_device;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The request code passed by showPermissionGuide; any exception from handling the result,
		// including a host that is not a BaseActivity, is logged instead of thrown.
		case 10002:
			try {
				onPermissionResult(resultCode);
			} catch (Exception e) {
				Log2.warn(TAG, "error", e);
			}
			break;
		}
	}

	@Override
	protected String[] getFeatureNames() {
		Activity activity = getActivity();
		if (activity == null)
			return new String[] {};
		return new String[] { activity.getString(ResourceIds.StringRes.feature_track),
				activity.getString(ResourceIds.StringRes.feature_lock), activity.getString(ResourceIds.StringRes.feature_wipe),
				activity.getString(ResourceIds.StringRes.feature_mugshot), "ws.track.sim" };
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	private void showPermissionGuide(String[] permissions) {
		if (getActivity() != null) {
			boolean showDrawOver = needsDrawOverAppsPermission();

			Bundle bundle = new Bundle();
			bundle.putString("title", getString(ResourceIds.StringRes.ws_missing_device_permission_title));
			// Counts the overlay permission as one more item: one runtime permission plus overlay
			// gives 2 and the plural description, while one permission alone, or no permission
			// with only overlay, gives 1 and the singular one.
			if ((showDrawOver ? 1 : 0) + permissions.length > 1) {
				bundle.putString("description", getString(ResourceIds.StringRes.ws_missing_device_permission_desc));
			} else {
				bundle.putString("description", getString(ResourceIds.StringRes.ws_missing_device_permission_desc_one));
			}

			bundle.putStringArray("permissions", permissions);
			bundle.putString("Trigger", "Find Device");
			bundle.putBoolean("draw_over_other_apps", showDrawOver);

			Intent intent = GuideIntentFactory.createIntent(getActivity(),
					"mcafee.intent.action.permission_guide");
			// CLEAR_TOP makes an existing guide activity in the task come to the front instead of
			// stacking a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(bundle);
			// The outcome returns through onActivityResult with code 10002 and is handled by
			// onPermissionResult.
			startActivityForResult(intent, 10002);

			// Records an analytics screen event each time the guide is opened.
			reportPermissionsSlideUp(getActivity());
		}
	}

	/**
	 * Opens the uninstall protection screen, choosing the "activated" or "set up" dialog id from
	 * the current admin state; it does not change checkStage, so the flow stops here.
	 */
	private void launchUninstallProtection() {
		Activity activity = getActivity();
		Intent intent = new Intent("com.ixsarix.show_uninstall_protection");
		DeviceManager deviceMgr = DeviceManager.getInstance(activity);
		if (deviceMgr.isAdminActive()) {
			intent.putExtra("uninstall.protection.dialog.id",
					Constants.DialogID.UNINSTALL_PROTECTION_ACTIVATED.ordinal());
		} else {
			intent.putExtra("uninstall.protection.dialog.id",
					Constants.DialogID.UNINSTALL_PROTECTION_SET_UP.ordinal());
		}
		activity.startActivity(intent);
	}

	/**
	 * Marks the flow finished before anything else, so a buddy tap always ends the automatic
	 * chain. The editor opens only when no survey update is scheduled, the country is not
	 * restricted, no buddies are stored and tracking is available.
	 */
	private void launchEditBuddyList() {
		checkStage = CheckStage.finished;
		Activity activity = getActivity();
		AppConfigStore config = AppConfigStore.getInstance(activity);
		boolean isScheduled = config.isSurveyUpdateScheduled();
		int buddyCount = config.getStoredCount();
		boolean isRestricted = WSConfigManager.isRestrictedCountry(activity);
		if (!isScheduled && !isRestricted && buddyCount <= 0 && isTrackingAvailable()) {
			Intent editBuddy = QuaveVexIntents.EDIT_BUDDY_LIST.buildIntent(activity);
			// Passes false for the notify flag expected by the buddy list editor.
			editBuddy.putExtra("com.ixsarix.edit_buddy_notify", false);
			startActivity(editBuddy);
		}
	}

	/**
	 * Each row is refreshed only when its feature applies; both updates post to the UI thread, so
	 * this may run on the observer handler thread.
	 */
	private void refreshStates() {
		if (isTrackingAvailable()) {
			updateBuddyState();
		}

		boolean gpsEnable = WSFeatureConfig.ETrack_Location.isEnabled(getActivity());
		if (gpsEnable) {
			updateGpsState();
		}
	}

	/**
	 * Builds the buddy row text from the plural string picked by count, then inserts the count.
	 * Zero or less shows the reminder color with an arrow, while one and more show the safe color
	 * with no arrow.
	 */
	private void updateBuddyState() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Re-read inside the runnable because the fragment may detach between posting
					// and running.
					Activity activity = getActivity();
					if (activity != null) {
						int buddyCount = AppConfigStore.getInstance(activity).getStoredCount();
						if (Log2.isLoggable(TAG, Log.DEBUG)) {
							Log2.debug(TAG, "updateBuddyState() buddyCount: "
									+ buddyCount);
						}

						ImageView indicator = (ImageView) getView().findViewById(

						ResourceIds.IdRes.buddy_indicator);

						TextView state = (TextView) getView().findViewById(

						ResourceIds.IdRes.buddy_state);

						RiskLevel riskLevel = null;
						int drawableArrow = 0;
						int colorId = 0;

						String textOri = activity.getResources()
								.getQuantityString(ResourceIds.PluralsRes.ws_dp_state_buddy, buddyCount);
						String textStr;
						if (buddyCount <= 0) {
							riskLevel = RiskLevel.Reminding;
							drawableArrow = ResourceIds.DrawableRes.ic_right_arrow;
							colorId = ResourceIds.ColorRes.text_reminder;
							textOri = StringFormatter.format(textOri,
									new String[] { String.valueOf(buddyCount) });

							// Masking with 0xffffff drops the alpha byte, so %06X prints six hex
							// digits; a color of 0xFF336699 becomes "336699".
							textStr = String.format("<font color=\"#%06X\">%s  </font>",
									0xffffff & activity.getResources().getColor(colorId), textOri);
						} else if (buddyCount == 1) {
							riskLevel = RiskLevel.Safe;
							drawableArrow = 0;
							colorId = ResourceIds.ColorRes.text_safe;
							textOri = StringFormatter.format(textOri,
									new String[] { String.valueOf(buddyCount) });

							textStr = String.format("<font color=\"#%06X\">%s</font>",

							0xffffff & activity.getResources().getColor(colorId), textOri);

						} else {
							riskLevel = RiskLevel.Safe;
							drawableArrow = 0;
							colorId = ResourceIds.ColorRes.text_safe;
							textOri = StringFormatter.format(textOri,
									new String[] { String.valueOf(buddyCount) });

							textStr = String.format("<font color=\"#%06X\">%s</font>",

							0xffffff & activity.getResources().getColor(colorId), textOri);
						}

						// The image level is the RiskLevel ordinal, so the indicator depends on
						// the enum's declaration order.
						indicator.setImageLevel(riskLevel.ordinal());
						state.setText(Html.fromHtml(textStr));
						// Puts the arrow in the right-hand drawable slot, and 0 clears it for the
						// safe states.
						CommonPhoneUtils.setDrawables(state, 0, 0, drawableArrow, 0);
					}
				}
			});
		}
	}

	/**
	 * Defaults to safe and "on", and switches to reminder color, arrow and "off" when isGpsEnabled
	 * is false; the label is a plain prefix followed by the colored state.
	 */
	private void updateGpsState() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Activity activity = getActivity();
					if (activity != null) {
						RiskLevel riskLevel = RiskLevel.Safe;
						int drawableArrow = 0;
						int colorIdLabel = ResourceIds.ColorRes.text_safe;
						int stringIdTip = ResourceIds.StringRes.state_on;
						if (!isGpsEnabled()) {
							riskLevel = RiskLevel.Reminding;
							drawableArrow = ResourceIds.DrawableRes.ic_right_arrow;
							colorIdLabel = ResourceIds.ColorRes.text_reminder;
							stringIdTip = ResourceIds.StringRes.state_off;
						}
						int gps_prefix;
						gps_prefix = ResourceIds.StringRes.ws_dp_state_gps_prefix;
						String textStr = String.format(
								"<font>%s</font>"
										+ "<font color=\"#%06X\">%s  </font>",

								activity.getString(gps_prefix),
								0xffffff & activity.getResources().getColor(colorIdLabel),
								activity.getString(stringIdTip));
						ImageView indicator = (ImageView) getView().findViewById(
								ResourceIds.IdRes.gps_indicator);

						TextView state = (TextView) getView().findViewById(

						ResourceIds.IdRes.gps_state);

						state.setText(Html.fromHtml(textStr));
						CommonPhoneUtils.setDrawables(state, 0, 0, drawableArrow, 0);
						indicator.setImageLevel(riskLevel.ordinal());
					}
				}
			});
		}
	}

	/**
	 * Reports false on devices without telephony even when the GPS provider is on, and false
	 * before onViewCreated has set the location manager.
	 */
	private boolean isGpsEnabled() {
		if (!CommonPhoneUtils.hasTelephony(getActivity()))
			return false;
		boolean gpsEnabled = mlocManager != null ? mlocManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
		return gpsEnabled;
	}

	/**
	 * Requires an attached activity, tracking allowed by config, and at least one of SIM or
	 * location tracking enabled.
	 */
	private boolean isTrackingAvailable() {
		return (getActivity() != null)
			&& (ConfigManager.getInstance(getActivity()).isTrackingAllowed())
			&& (WSFeatureConfig.ETrack_SIM.isEnabled(getActivity()) || WSFeatureConfig.ETrack_Location.isEnabled(getActivity()));
	}

	/**
	 * Opens the system overlay permission screen for this package and shows a long toast hint. It
	 * does not advance the flow; a failure such as no activity handling the action is logged.
	 */
	private void showOverlayPermissionGuide(Activity activity) {
		try {
			Intent intent = new Intent(
					android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);

			intent.setData(Uri.parse("package:" + activity.getPackageName()));

			activity.startActivity(intent);

			int toastText = ResourceIds.StringRes.ws_missing_device_permission_draw_over_apps_tip;
			ToastFactory.createWithText(activity.getApplicationContext(),
					activity.getString(toastText), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log2.warn(TAG, "error", e);
		}
	}

	/**
	 * RESULT_OK means the user went through the guide, so the still-denied permissions are
	 * reported and then requested at runtime through the BaseActivity host. Any other result skips
	 * the request and advances without setting permissionsHandled.
	 */
	private void onPermissionResult(int resultCode) {
		final Activity activity = getActivity();
		if (activity != null) {
			if (resultCode == Activity.RESULT_OK) {
				String[] denied = PermissionUtil.filterDeniedPermissions(activity, getRequiredPermissions());
				PermissionUtil.reportPermissionEvent(activity,
						"Find Device", denied, null);

				((BaseActivity) activity).requestPermissions(getRequiredPermissions(), new BaseActivity.PermissionCallback() {
					@Override
					public void onPermissionsResult(String[] permissions,
							boolean[] results, String[] permissionAnalytic,
							boolean[] resultAnalytic) {
						PermissionUtil.reportPermissionEvent(
								activity.getApplicationContext(), "Find Device",
								permissionAnalytic, resultAnalytic);

						// Set before branching so later onStart calls run the flow, even when the
						// overlay guide is shown instead of advancing now.
						permissionsHandled = true;
						if (needsDrawOverAppsPermission()) {
							showOverlayPermissionGuide(activity);
						} else {
							advanceStage();
						}
					}
				});
			} else {
				advanceStage();
			}
		}
	}

	/**
	 * A false argument leaves the stage unchanged and the flow stops.
	 */
	private void proceedToGps(boolean proceed) {
		if (proceed) {
			setCheckStage(CheckStage.gps);
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package; any other exception also
	 * leaves the result false. It needs an attached activity.
	 */
	private boolean isPackageInstalled(String pkg) {
		boolean ret = false;
		PackageManager pm = getActivity().getPackageManager();
		try {
			pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
			ret = true;
		} catch (PackageManager.NameNotFoundException e) {
			ret = false;
		} catch (Exception e) {
			
		}
		return ret;
	}

	private void reportPermissionsSlideUp(Context context) {
		ReportManager2 reportManager = new ReportManagerDelegate(context);
		// The screen event is sent only when the report manager is available.
		if (reportManager.isAvailable2()) {
			Report report = ReportBuilder.create("screen");
			report.putField("screen", "Find Device - Permissions Slide-up");
			report.putField("feature", "Security");
			reportManager.report2(report);
			Log2.debug("REPORT", "reportScreenFindPermissionsSlideUp");
		}
	}

	/**
	 * Prefers the first browser package with an explicit launcher intent, then the second with an
	 * explicit view intent; null means neither is installed and the caller falls back to a query
	 * parameter.
	 */
	private Intent findBrowserIntent() {
		Intent browserIntent = null;
		if (isPackageInstalled("com.android.chrome")) {
			browserIntent = new Intent(Intent.ACTION_MAIN);
			browserIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			browserIntent.setClassName("com.android.chrome",
					"com.android.chrome.Main");
		} else if (isPackageInstalled("com.android.browser")) {
			browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			browserIntent.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
		}

		return browserIntent;
	}

	/**
	 * Resets continueFlow to true, so a manual tap mode ends whenever the automatic flow resumes.
	 * Outside device-admin mode the admin stage is skipped straight to GPS, and the buddy stage
	 * only marks the flow finished without opening the editor.
	 */
	private void advanceStage() {
		continueFlow = true;

		if (checkStage == CheckStage.invalid
				|| checkStage == CheckStage.deviceAdmin) {
			// Dereferences getActivity(), so this must run while attached.
			if (ConfigManager.getInstance(getActivity().getApplicationContext()).isDeviceAdminMode()) {
				checkDeviceAdminStage(continueFlow);
			} else {
				proceedToGps(continueFlow);
			}
		} else if (checkStage == CheckStage.gps) {
			checkLocationStage(continueFlow);
		} else if (checkStage == CheckStage.buddy) {
			checkStage = CheckStage.finished;
		}
	}

	/**
	 * Returns null for any other id, including STAGE_BUDDY.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dlg = null;

		switch (id) {
		case STAGE_ADMIN:
		case STAGE_GPS:
			dlg = createWarningDialog(id);
			break;
		default:
			break;
		}

		return dlg;
	}

	/**
	 * Builds a non-cancelable warning dialog, so the user must pick a button; both cases share the
	 * inflated layout and show a prefix plus an "off" tip in the reminder color.
	 */
	private Dialog createWarningDialog(int id) {

		PopupDialog.DialogBuilder builder = null;

		final Context context = getActivity();

		builder = new PopupDialog.DialogBuilder(context);

		builder.setIcon(0);

		builder.setCancelable(false);

		final View dialogView = LayoutInflater.from(context).inflate(

		ResourceIds.LayoutRes.dp_popup_warn, null);

		builder.setView(dialogView);

		TextView message = (TextView) dialogView.findViewById(

		ResourceIds.IdRes.dp_warn_summary);

		TextView tipStatus = (TextView) dialogView.findViewById(

		ResourceIds.IdRes.dp_warn_tip);

		String tip = null;

		Dialog dialog = null;

		switch (id) {
		case STAGE_ADMIN:

			builder.setTitle(ResourceIds.StringRes.ws_dp_warn_title_activate_admin);

			String summary = StringFormatter.format(context

			.getString(ResourceIds.StringRes.ws_dp_warn_summary_activate_admin),

			new String[] { AppConfigStore.getInstance(context).getApplicationName() });

			message.setText(summary);

			// Picks the tip label: device-admin wording in device-admin mode, uninstall-protection
			// wording otherwise.
			boolean bDeviceAdmin = ConfigManager.getInstance(getActivity()
					.getApplicationContext()).isDeviceAdminMode();

			int stringIdPrefix = (bDeviceAdmin ? ResourceIds.StringRes.ws_dp_state_deviceadmin_prefix

			: ResourceIds.StringRes.ws_dp_state_uninstall_protection_prefix
					);

			tip = String.format("<font>%s</font>"

			+ "<font color=\"#%06X\">%s</font>",

			getActivity().getString(stringIdPrefix),

			0xffffff & getActivity().getResources().getColor(ResourceIds.ColorRes.text_reminder),

			getActivity().getString(ResourceIds.StringRes.state_off));

			tipStatus.setText(Html.fromHtml(tip));

			// Requests admin activation, then only sets the stage without advancing; the next
			// advanceStage, for example from onStart after the admin screen returns, resumes at
			// the GPS check.
			builder.setPositiveButton(ResourceIds.StringRes.ws_goto_setting,

			0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							removeDialog(STAGE_ADMIN);

							DeviceManager.getInstance(context).enableAdmin(getActivity());

							if (continueFlow) {
								checkStage = CheckStage.gps;
							} else {
								checkStage = CheckStage.finished;
							}

						}
					});

			// Skipping goes through setCheckStage, so the GPS check runs at once.
			builder.setNegativeButton(ResourceIds.StringRes.ws_do_later, 1,

			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							removeDialog(STAGE_ADMIN);

							if (continueFlow) {
								setCheckStage(CheckStage.gps);
							}
						}
					});

			dialog = builder.create();

			break;

		case STAGE_GPS:

			builder.setTitle(ResourceIds.StringRes.ws_dp_warn_title_turn_on_gps);

			// summary and stringIdPrefix are declared in the STAGE_ADMIN case and reassigned here,
			// since cases share the switch scope; this summary is parsed as HTML, unlike the admin
			// one.
			summary = getActivity().getString(
					ResourceIds.StringRes.ws_dp_warn_summary_turn_on_gps);

			message.setText(Html.fromHtml(summary));

			stringIdPrefix = ResourceIds.StringRes.ws_dp_state_gps_prefix;

			tip = String.format("<font>%s</font>"

			+ "<font color=\"#%06X\">%s</font>",

			getActivity().getString(stringIdPrefix),

			0xffffff & getActivity().getResources().getColor(ResourceIds.ColorRes.text_reminder),

			getActivity().getString(ResourceIds.StringRes.state_off));

			tipStatus.setText(Html.fromHtml(tip));

			builder.setPositiveButton(ResourceIds.StringRes.ws_dp_goto_setting_gps,

			0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Opens location settings and sets the stage to buddy without
							// advancing; the next advanceStage then only marks the flow finished.
							removeDialog(STAGE_GPS);

							Intent intent = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							try {
								startActivity(intent);
							} catch (Exception ex) {
								if (Log2.isLoggable(TAG, Log.WARN)) {
									Log2.warn(TAG, "start activity :"
											+ intent.getAction() + "..failed");
								}
							}

							if (continueFlow) {
								checkStage = CheckStage.buddy;
							} else {
								checkStage = CheckStage.finished;
							}

						}
					});

			// Skipping calls setCheckStage(buddy), which advances and ends the flow immediately.
			builder.setNegativeButton(ResourceIds.StringRes.ws_do_later, 1,

			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							removeDialog(STAGE_GPS);

							if (continueFlow) {
								setCheckStage(CheckStage.buddy);
							}
						}
					});

			dialog = builder.create();

			break;
		}

		return dialog;
	}

	/**
	 * Collects the required permissions not yet granted; permissionsHandled becomes true only when
	 * none are missing and no overlay permission is needed.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Activity activity = getActivity();

		ArrayList<String> denied = new ArrayList<String>();
		for (String name : getRequiredPermissions()) {
			if (!PermissionUtil.hasPermission(getActivity(), name)) {
				denied.add(name);
			}
		}

		// With only the overlay permission missing, denied is empty and the guide opens with an
		// empty permission array and the singular description.
		if (denied.size() > 0 || needsDrawOverAppsPermission()) {
			// Not trigger the permission guide.
		} else {
			permissionsHandled = true;
		}

		boolean bSelfLaunch = false;

		if (activity != null) {
			Intent intent = activity.getIntent();
			bSelfLaunch = intent.getBooleanExtra(
					"accessibility:self_launch", false);
			if (bSelfLaunch) {
				// Clears the self-launch flag on the intent, so the guide is suppressed only for
				// that one launch.
				intent.putExtra("accessibility:self_launch", false);
			}
		}

		if (bSelfLaunch == false && !permissionsHandled) {
			showPermissionGuide(denied.toArray(new String[0]));
		}
	}

	/**
	 * Checks device-admin mode again: in that mode the uninstall check runs, otherwise the
	 * uninstall protection screen opens and the flow pauses.
	 */
	private void checkDeviceAdminStage(boolean proceed) {
		if (ConfigManager.getInstance(getActivity().getApplicationContext()).isDeviceAdminMode()) {
			checkUninstallStage(proceed);
		} else {
			launchUninstallProtection();
		}
	}

	/**
	 * On API 7 or lower the admin stage is skipped. When admin is already active, the admin dialog
	 * is dismissed and the flow moves to GPS. When it is inactive, it prompts only if reminders
	 * are due and device lock is enabled, and otherwise skips ahead.
	 */
	private void checkUninstallStage(boolean proceed) {
		Activity activity = getActivity();
		if (activity != null) {
			int apiLevel = CommonPhoneUtils.getApiLevel(activity);
			if (apiLevel <= 7) { // up to Build.VERSION_CODES.ECLAIR_MR1
				if (proceed) {
					setCheckStage(CheckStage.gps);
				}
			} else {
				DeviceManager dManager = DeviceManager.getInstance(activity);
				boolean adminEnabled = dManager.isAdminActive();

				if (adminEnabled) {
					dismissDialog(STAGE_ADMIN);
					if (proceed) {
						setCheckStage(CheckStage.gps);
					}
				} else {
					boolean remindUp = ConfigManager.getInstance(
							activity.getApplicationContext()).shouldRemindDeviceAdmin();

					boolean lockDeviceEnabled = WSFeatureConfig.ELock_Device.isEnabled(activity);

					if (remindUp && lockDeviceEnabled) {
						if (proceed) {
							// The automatic flow shows the warning dialog; a manual call, with
							// proceed false, goes straight to admin activation.
							showDialog(STAGE_ADMIN);
						} else {
							dManager.enableAdmin(activity);
						}

					} else {
						if (proceed) {
							setCheckStage(CheckStage.gps);
						}
					}
				}
			}
		}
	}

	/**
	 * Without telephony, with GPS already on, or with location tracking disabled, the flow moves
	 * to buddy when proceeding. With GPS off, the automatic flow shows the dialog, while a manual
	 * tap opens location settings directly. A manual tap with GPS on does nothing.
	 */
	private void checkLocationStage(boolean proceed) {

		Activity activity = getActivity();

		if (activity != null) {

			if (!CommonPhoneUtils.hasTelephony(activity)) {
				if (proceed) {
					setCheckStage(CheckStage.buddy);
				}
			} else {
				boolean gpsEnabled = isGpsEnabled();

				if (gpsEnabled) {
					if (proceed) {
						setCheckStage(CheckStage.buddy);
					}
				} else {
					boolean busEnabled = WSFeatureConfig.ETrack_Location.isEnabled(activity);

					if (busEnabled) {
						if (proceed) {
							showDialog(STAGE_GPS);
						} else {
							Intent intent = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							try {
								startActivity(intent);
							} catch (Exception ex) {
								if (Log2.isLoggable(TAG, Log.WARN)) {
									Log2.warn(TAG, "start activity :"
											+ intent.getAction() + "..failed");
								}
							}
						}
					} else {
						if (proceed) {
							setCheckStage(CheckStage.buddy);
						}
					}
				}
			}

		}
	}

	/**
	 * Sets up the location manager, the summary text with its link, the data charge warning, and
	 * the GPS and buddy rows and their handlers, then fills in the initial states.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final Activity activity = getActivity();

		mlocManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);

		LinearLayout entryPane;
		entryPane = (LinearLayout) view
				.findViewById(ResourceIds.IdRes.entryPane);

		View dp_entry_locate = entryPane
				.findViewById(ResourceIds.IdRes.dp_entry_locate);

		// For one device model the locate entry is hidden and the summary text swapped; this runs
		// before contentResId is read below.
		if (dp_entry_locate != null
				&& DeviceUtils.getModel().equalsIgnoreCase("Kindle Fire")) {
			contentResId = ResourceIds.StringRes.ws_missing_device_content_kindle_firstgen;
			dp_entry_locate.setVisibility(View.GONE);
		} else if (dp_entry_locate != null) {
			dp_entry_locate.setVisibility(View.VISIBLE);
		}
		TextView pageTile = (TextView) view
				.findViewById(ResourceIds.IdRes.pageTitle);
		if (pageTile != null) {
			pageTile.setText(ResourceIds.StringRes.ws_find_device_title);
		}

		// Falls back to the stored application name when the product name is null or empty.
		String productName = ProductInfo.getValue(getActivity(), "product_name");
		if (TextUtils.isEmpty(productName)) {
			productName = AppConfigStore.getInstance(getActivity())
					.getApplicationName();
		}

		String linkName = getString(ResourceIds.StringRes.ws_missing_device_site);
		TextView pageSummary = (TextView) view
				.findViewById(ResourceIds.IdRes.pageSummary);

		Pattern link1 = Pattern.compile(StringFormatter.format(
				getString(ResourceIds.StringRes.ws_locate_info_step_1_link),
				new String[] { linkName }));
		SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();

		// Inserts the product name and link name into the content text; the same string is passed
		// to linkify so it can locate the link name.
		StringBuffer showPopup = new StringBuffer(StringFormatter.format(
				getString(contentResId), new String[] { productName, linkName }));
		spannableBuilder.append(showPopup);

		// Used when the config lookup throws, so the link always has a target.
		String serverUrl = "https://home.vendor.example";
		try {
			serverUrl = ConfigManager.getInstance(getActivity())
					.getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();

		} catch (UseConfigSpecificMethod e) {
			Log2.warn(TAG, "onViewCreated; ", e);
		}
		new ProvisionedLinkSpan(getActivity()).linkify(pageSummary, linkName, showPopup.toString(),
				serverUrl, spannableBuilder);

		// LinkMovementMethod is what makes the clickable spans respond to taps.
		pageSummary.setMovementMethod(LinkMovementMethod.getInstance());
		if (pageSummary != null) {
			pageSummary.setText(spannableBuilder);
		}

		TextView dataChargeWarnning = (TextView) view
				.findViewById(ResourceIds.IdRes.dataChargeWarnning);
		ConfigManager config = ConfigManager.getInstance(getActivity());
		// Shown only when config enables the warning and the device reports the telephony feature.
		if (dataChargeWarnning != null && config != null) {
			boolean hasTelephonyFeature = getActivity().getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			dataChargeWarnning.setVisibility(config.isDataChargeWarningEnabled()
					&& hasTelephonyFeature ? View.VISIBLE : View.GONE);
		}

		View statePane = getView().findViewById(
				ResourceIds.IdRes.gps_statePane);

		TextView gpsState = (TextView) getView().findViewById(

		ResourceIds.IdRes.gps_state);

		ImageView gpsIndicator = (ImageView) getView().findViewById(

		ResourceIds.IdRes.gps_indicator);

		// The GPS row is interactive only with telephony and location tracking. A tap or a D-pad
		// center key-up clears continueFlow, so checkLocationStage acts directly and does not
		// chain to the buddy stage.
		if (CommonPhoneUtils.hasTelephony(getActivity()) && WSFeatureConfig.ETrack_Location.isEnabled(getActivity())) {
			gpsState.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					continueFlow = false;
					checkLocationStage(continueFlow);
				}
			});

			statePane.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					boolean handled = false;
					// Reacting only to key-up makes one press trigger once.
					if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
							&& KeyEvent.ACTION_UP == event.getAction()) {
						continueFlow = false;
						checkLocationStage(continueFlow);
						handled = true;
					}
					return handled;
				}
			});
		} else {
			gpsState.setVisibility(View.GONE);
			gpsIndicator.setVisibility(View.GONE);
		}

		View buddyStatePane = getView().findViewById(
				ResourceIds.IdRes.buddy_statePane);

		ImageView indicator = (ImageView) getView().findViewById(

		ResourceIds.IdRes.buddy_indicator);

		boolean isScheduled = AppConfigStore.getInstance(getActivity()).isSurveyUpdateScheduled();
		boolean isRestricted = WSConfigManager.isRestrictedCountry(getActivity());
		// The buddy row is shown only under the same conditions launchEditBuddyList checks, except
		// the stored count, which that method checks on tap.
		if ((isScheduled == false) && (isRestricted == false)
				&& isTrackingAvailable()) {
			buddyStatePane.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					launchEditBuddyList();
				}
			});
		} else {
			buddyStatePane.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
		}

		refreshStates();
	}

	/**
	 * Runs on the TaskExecutor handler; refreshStates posts its view updates to the UI thread.
	 */
	private ContentObserver locationObserver = new ContentObserver(
			TaskExecutor.getHandler()) {
		@Override
		public void onChange(boolean selfChange) {
			refreshStates();
		}
	};

	/**
	 * Shared by the admin state and change LiveData sources; removing it in onStop detaches it
	 * from both.
	 */
	private Observer<Boolean> stateObserver = new Observer<Boolean>() {
		@Override
		public void onChanged(Boolean value) {
			refreshStates();
		}
	};

	@Override
	public void onStart() {
		super.onStart();

		Log2.debug(TAG, "onStart() ======");

		if (mlocManager != null) {
			// SecurityException (no location permission) and UnsupportedOperationException (a
			// platform without GpsStatus) are caught so the rest of this setup still runs.
			try {
				mlocManager.addGpsStatusListener(this);
			} catch (SecurityException | UnsupportedOperationException e) {
				Log2.warn(TAG, "", e);
			}
		}

		Activity activity = getActivity();
		// Watches the location providers setting, so toggling location in settings refreshes the
		// rows.
		activity.getContentResolver().registerContentObserver(
				Settings.Secure.getUriFor(
						Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false,
				locationObserver);

		// Registered only on API 8 or higher, matching the removal in onStop.
		if (CommonPhoneUtils.getApiLevel(activity) >= 8) {
			DeviceManager.getInstance(activity).getAdminState()
					.observe(this, stateObserver);
		}

		// Observed only when no survey update is scheduled; onStop re-reads the same flag to
		// decide on removal.
		if (!AppConfigStore.getInstance(activity).isSurveyUpdateScheduled()) {
			AppConfigStore.getInstance(activity).getChangeLiveData().observe(this, stateObserver);
		}

		refreshStates();

		// freshStart changes only in onViewStateRestored, so for a fragment created without saved
		// state the flow re-runs on each onStart, for example after returning from a settings
		// screen.
		if (permissionsHandled && freshStart) {
			advanceStage();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registers the GPS status listener again on each resume, with the same exception handling
		// as onStart.
		if (mlocManager != null) {
			try {
				mlocManager.addGpsStatusListener(this);
			} catch (SecurityException | UnsupportedOperationException e) {
				Log2.warn(TAG, "", e);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		Log2.debug(TAG, "onStop() ======");

		// Removal happens only in onStop; the content observer and LiveData observers are released
		// here as well.
		if (mlocManager != null) {
			try {
				mlocManager.removeGpsStatusListener(this);
			} catch (UnsupportedOperationException e) {
				// A platform without GpsStatus never added the listener.
			}
		}

		Activity activity = getActivity();
		activity.getContentResolver().unregisterContentObserver(
				locationObserver);
		if (CommonPhoneUtils.getApiLevel(activity) >= 8) {
			DeviceManager.getInstance(activity).getAdminState()
					.removeObserver(stateObserver);
		}

		if (!AppConfigStore.getInstance(activity).isSurveyUpdateScheduled()) {
			AppConfigStore.getInstance(activity).getChangeLiveData()
					.removeObserver(stateObserver);
		}
	}

	@Override
	public void onGpsStatusChanged(int event) {
		// Only stopped, first-fix and started events refresh the GPS row; other events, such as
		// satellite status, are ignored.
		switch (event) {
		case GpsStatus.GPS_EVENT_STOPPED:
		case GpsStatus.GPS_EVENT_FIRST_FIX:
		case GpsStatus.GPS_EVENT_STARTED:
			updateGpsState();
			break;
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// A non-null bundle means the fragment was recreated, which disables the automatic flow in
		// onStart.
		if (savedInstanceState != null) {
			freshStart = false;
		} else {
			freshStart = true;
		}

		Log2.debug(TAG, "onViewStateRestored() ======");
	}
}
