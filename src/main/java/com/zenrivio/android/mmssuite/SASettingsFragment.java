/*
 * Builds the settings screen for web protection, its alert toasts and Wi-Fi protection, each a
 * checkbox backed by a flag in the web settings store or the shared Wi-Fi store. onCreate fetches
 * both stores, and onCreatePreferences hides, disables or wires each checkbox from license
 * visibility and enablement. onResume re-derives every checkbox's state from the stored flags plus
 * browser, config and permission checks. onPreferenceChange writes turn-on changes to storage but
 * sends every turn-off of web or Wi-Fi protection through confirmation dialog 1 or 2, returning
 * false so the framework leaves the box as it was. Turning Wi-Fi on can also start a runtime
 * permission request.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.zenrivio.android.browser.BrowserUtils;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorManager;
import com.zenrivio.app.AppDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker2;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wifi.WiFiRiskManager;
import com.zenrivio.wifi.storage.WiFiSettingsStorage;
import com.zenrivio.wifi.storage.WiFiStorageAgent;
import com.ixsarix.utils.StringFormatter;

public class SASettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private SaSettings settingsStorage;
    private WiFiSettingsStorage wifiStorage;
    /**
     * Each checkbox field is null when the preference is missing from the XML or was removed for a
     * hidden feature; onResume checks each for null.
     */
    private CheckBoxPreference protectionPref;
    private CheckBoxPreference alertPref;
    private CheckBoxPreference wifiPref;

    /**
     * Counts as on only if the browser is not restricted, the stored flag is true, and the SA
     * config exists and reports protection enabled; any failing check shows the box unchecked even
     * when the flag is set.
     */
    private boolean isWebProtectionOn() {
        boolean result = !BrowserUtils.isBrowserRestricted(getContext()) && settingsStorage.getBoolean("protection", false) && SAComponent.getSaConfig(getContext()) != null && SAComponent.getSaConfig(getContext()).isProtectionEnabled();
        return result;
    }

    /**
     * Opens the accessibility setup guide when web protection is switched on while the browser is
     * restricted; the app's short name is substituted into the steps format string and also passed
     * as the product name.
     */
    private void launchAccessibilityGuide(Activity activity) {

        String steps, str_do;

        Intent intent = GuideIntentFactory.createIntent(activity, "mcafee.intent.action.accessibility_guide");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("icon", ResourceIds.DrawableRes.accessibility_icon_web_protect);
        intent.putExtra("title", getString(ResourceIds.StringRes.sa_as_guide_title));
        intent.putExtra("desc", getString(ResourceIds.StringRes.sa_as_guide_description));
        intent.putExtra("base-activity", getActivity().getIntent());

        str_do = activity.getString(ResourceIds.StringRes.app_short_name);
        intent.putExtra("product-name", str_do);
        intent.putExtra("initiate-feature", "Web Protection");

        steps = StringFormatter.format(getString(ResourceIds.StringRes.steps_enable_accessibility), new String[] {str_do});
        intent.putExtra("steps", steps);

        startActivity(intent);
    }

    /**
     * Shown as on only when no required permission is missing and the stored Wi-Fi flag is true.
     */
    private boolean isWifiProtectionOn(Context context) {
        boolean result = !SAComponent.lacksRequiredPermissions(context) && wifiStorage.getBoolean("WiFiprotection", false);
        return result;
    }

    /**
     * Runs on every return to the screen, so flag or permission changes made while away are
     * reflected in the checkboxes.
     */
    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();

        if (activity != null) {
            if (protectionPref != null) {
                protectionPref.setChecked(isWebProtectionOn());
            }
            if (alertPref != null) {
                alertPref.setChecked(settingsStorage.getBoolean("toast", false));
            }
            if (wifiPref != null) {
                wifiPref.setChecked(isWifiProtectionOn(activity));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both stores must be set here before onResume and the change callbacks dereference them.
        settingsStorage = SAStorageAgent.getInstance(getActivity());
        wifiStorage = WiFiStorageAgent.getSharedStorage(getActivity());
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        featureKeys = "sa|wp";
        preferencesXml = ResourceIds.XmlRes.sa_mms_pref_settings;
        screenTitle = context.getText(ResourceIds.StringRes.mms_sa_main_title);
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);

        Context appContext = getActivity().getApplicationContext();
        FeatureChecker2 checker = new ComponentRegistrar(appContext);
        PreferenceCategory category = (PreferenceCategory) findPreference("sa_pref_protection_settings_key");
        protectionPref = (CheckBoxPreference) findPreference("sa_pref_protection_on_key");
        // Visibility and enablement are checked separately: a hidden feature removes its checkbox,
        // a visible but disabled one greys it out, and only an enabled one gets this fragment as
        // change listener.
        boolean saEnabled = checker.isEnabled(appContext.getString(ResourceIds.StringRes.feature_sa));
        boolean showSA = checker.isVisible(appContext.getString(ResourceIds.StringRes.feature_sa));
        if (protectionPref != null) {
            if (!showSA) {
                if (category != null) {
                    // Nulling the field after removal makes onResume skip the checkbox and keeps
                    // onPreferenceChange from matching it.
                    category.removePreference(protectionPref);
                    protectionPref = null;
                }
            } else if (!saEnabled) {
                if (category != null) {
                    protectionPref.setEnabled(false);
                }
            } else
                protectionPref.setOnPreferenceChangeListener(this);
        }

        // The alert checkbox follows only the web protection license and is never removed, only
        // disabled.
        alertPref = (CheckBoxPreference) findPreference("sa_pref_protection_alert_on_key");
        if (alertPref != null) {
            if (!saEnabled) {
                alertPref.setEnabled(false);
            } else
                alertPref.setOnPreferenceChangeListener(this);
        }

        // Wi-Fi follows the same pattern using the Wi-Fi protection feature; when it is hidden the
        // field is nulled whether or not the category was found.
        wifiPref = (CheckBoxPreference) findPreference("wifi_pref_protection_on_key");
        boolean wifiEnabled = checker.isEnabled(appContext.getString(ResourceIds.StringRes.feature_wifi_protection));
        boolean showWiFi = checker.isVisible(appContext.getString(ResourceIds.StringRes.feature_wifi_protection));
        if (wifiPref != null) {
            if (!showWiFi) {
                if (category != null) {
                    category.removePreference(wifiPref);
                }
                wifiPref = null;
            } else if (!wifiEnabled) {
                if (category != null) {
                    wifiPref.setEnabled(false);
                }
            } else
                wifiPref.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        Activity activity;

        // Dialog 1 confirms turning off web protection and dialog 2 turns off Wi-Fi protection.
        // Leaving it on does nothing. Turning it off clears the flag, unchecks the box (dialog 2 also
        // stops the Wi-Fi scanning) and sends a report.
        if (1 == id) {
            activity = getActivity();
            dlg = new AppDialog.DialogBuilder(activity).setIcon(0).setMessage(getString(ResourceIds.StringRes.sa_popup_disabled))
                    .setPositiveButton(ResourceIds.StringRes.btn_let_on, 0, new Dialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNegativeButton(ResourceIds.StringRes.btn_turn_off, 1, new Dialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settingsStorage.getEditor().putBoolean("protection", false).commit();
                            protectionPref.setChecked(false);

                            // The report is sent only while the fragment is still attached and the
                            // report manager is available; the flag and checkbox change either
                            // way.
                            if (null != getActivity()) {
                                ReportManager2 mgr = new ReportManagerDelegate(getActivity().getApplicationContext());
                                if (mgr.isAvailable2()) {
                                    Report report = ReportBuilder.create("event");
                                    report.putField("event", "settings_web_security_disabled");
                                    report.putField("category", "Settings");
                                    report.putField("action", "Web Security Disabled");
                                    report.putField("feature", "General");
                                    report.putField("screen", "Settings - Web Security");
                                    report.putField("interactive", String.valueOf(true));
                                    report.putField("desired", String.valueOf(false));
                                    mgr.report2(report);
                                }
                            }
                        }
                    }).create();
        } else if (2 == id) {
            activity = getActivity();
            dlg = new AppDialog.DialogBuilder(activity).setIcon(0).setMessage(getString(ResourceIds.StringRes.wifi_popup_disabled))
                    .setPositiveButton(ResourceIds.StringRes.btn_let_on, 0, new Dialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNegativeButton(ResourceIds.StringRes.btn_turn_off, 1, new Dialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            wifiStorage.getEditor().putBoolean("WiFiprotection", false).commit();
                            wifiPref.setChecked(false);
                            // Scanning stops only on confirmation, undoing the startScanning done
                            // when the box was checked.
                            WiFiRiskManager.getInstance(getContext()).stopScanning();

                            if (null != getActivity()) {
                                ReportManager2 mgr = new ReportManagerDelegate(getActivity().getApplicationContext());
                                if (mgr.isAvailable2()) {
                                    Report report = ReportBuilder.create("event");
                                    report.putField("event", "settings_web_security_wifi_disabled");
                                    report.putField("category", "Settings");
                                    report.putField("action", "Wi-Fi Security Disabled");
                                    report.putField("feature", "General");
                                    report.putField("screen", "Settings - Web Security");
                                    report.putField("interactive", String.valueOf(true));
                                    report.putField("desired", String.valueOf(false));
                                    mgr.report2(report);
                                }
                            }

                        }
                    }).create();
        } else {
            // Any other dialog id falls through to the base class.
            dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    /**
     * Reports which required permissions are currently denied, then asks the host activity for
     * them; the host must be a BaseActivity or the cast throws.
     */
    protected void enableWifiWithPermissions() {
        final Activity activity = getActivity();
        if (activity != null) {
            PermissionUtil.reportPermissionEvent(activity, "Wi-Fi Security", PermissionUtil
                    .filterDeniedPermissions(activity, SAComponent.getRequiredPermissions()), null);
            ((BaseActivity) activity).requestPermissions(SAComponent.getRequiredPermissions(),
                    new BaseActivity.PermissionCallback() {
                        @Override
                        public void onPermissionsResult(String[] permissions, boolean[] grants,
                                                        String[] uncheckFeaturePermissions, boolean[] uncheckFeatureGrants) {
                            PermissionUtil.reportPermissionEvent(activity.getApplicationContext(), "Wi-Fi Security",
                                    uncheckFeaturePermissions, uncheckFeatureGrants);

                            // With every permission granted the Wi-Fi flag is stored and no toast
                            // is shown; the checkbox is not touched here, since onResume derives
                            // it from the flag and permissions.
                            if (PermissionUtil.allTrue(grants)) {
                                wifiStorage.getEditor().putBoolean("WiFiprotection", true).commit();
                                return;
                            }
                            // A toast should be given if permissions were not
                            // granted.
                            Log2.debug("EntryFragment", "show no permission toast.");
                            ToastFactory.createWithResId(SASettingsFragment.this.getActivity(),
                                    ResourceIds.StringRes.ws_no_permissions_tips, 1).show();
                        }
                    });
        }
    }

    /**
     * Returning false tells the preference framework not to apply the new checked value; onResume
     * or the dialogs set the box instead.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        boolean result = true;

        if (preference == protectionPref) {
            // A null or non-Boolean value changes nothing and leaves the result true.
            if (null != o && o instanceof Boolean) {

                if ((Boolean) o == true) {
                    settingsStorage.getEditor().putBoolean("protection", true).commit();

                    // With a restricted browser the flag is still stored, but the box stays
                    // unchecked and the accessibility guide opens; isWebProtectionOn only reports
                    // on once the restriction is gone.
                    if (BrowserUtils.isBrowserRestricted(getContext())) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            launchAccessibilityGuide(activity);
                        }

                        result = false;
                    }
                } else {
                    // Unchecking never applies directly; dialog 1 clears the flag and unchecks the
                    // box only if the user confirms.
                    showDialog(1);
                    result = false;
                }
            }
        } else if (preference == alertPref) {
            if (null != o && o instanceof Boolean) {
                // Alert changes go straight to storage and to the SiteAdvisor manager in both
                // directions, and the framework applies the new value.
                settingsStorage.getEditor().putBoolean("toast", ((Boolean) o).booleanValue()).commit();
                SiteAdvisorManager.getInstance(getContext()).setToastEnabled(((Boolean) o).booleanValue());
            }
        } else if (preference == wifiPref) {
            if (null != o && o instanceof Boolean) {

                if (true == (Boolean) o) {
                    // The flag is stored and scanning started before permissions are checked; with
                    // all permissions present the box checks normally, otherwise the request is
                    // made and the box stays unchecked, and with no activity the result stays
                    // true.
                    wifiStorage.getEditor().putBoolean("WiFiprotection", true).commit();
                    WiFiRiskManager.getInstance(getContext()).startScanning();

                    Activity activity = getActivity();
                    if (activity != null) {
                        if (!SAComponent.lacksRequiredPermissions(activity)) {
                            result = true;
                        } else {
                            enableWifiWithPermissions();
                            result = false;
                        }
                    }
                } else {
                    // Dialog 2 decides whether the stored flag is cleared and scanning stops.
                    showDialog(2);
                    result = false;
                }
            }
        }
        return result;
    }
}
