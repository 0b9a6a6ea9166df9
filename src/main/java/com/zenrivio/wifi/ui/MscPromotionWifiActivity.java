/*
 * Shows a Wi-Fi threat pop-up that promotes installing a separate app instead of offering the
 * usual connection choices. bindThreatUi reads the auth type from the intent, tags and fills the
 * summary header for the current threatType, and then calls rebuildOptionMenu to wire the close
 * and install controls. Closing records a per-BSSID timestamp. A second close within the window
 * that shouldShowNeverPromoteAgain checks asks whether to stop promoting, and a yes whitelists the
 * network and prunes old close flags in a TaskExecutor runnable. Screen and event reports go
 * through the report manager, each tagged with a risk name derived from threatType.
 */
package com.zenrivio.wifi.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.android.wifi.impl.result.WifiAuthType;
import com.zenrivio.android.wifi.result.WifiRisk.RiskType;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;
import com.zenrivio.resources.ResourceIds.StringRes;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wifi.storage.ProtectionConfig;
import com.zenrivio.wifi.util.WifiChoices;
import com.zenrivio.wifi.util.WifiUtils2;

import java.util.Iterator;
import java.util.Map;

public class MscPromotionWifiActivity extends WiFiPopUpBaseActivity {
    private static final String TAG = "MscPromotionWifiActivity";
    /**
     * Config key read when the install button is tapped; DEFAULT_MSC_LINK is used when the config
     * holds no value for it.
     */
    private static final String CFG_MSC_LINK = "msc_link";
    private static final String DEFAULT_MSC_LINK = "https://app.appsflyer.com/YOUR_APP_ID?pid=MMS_PROMO&c=wifipopup";

    /**
     * Auth type ordinal taken from the intent's "extra_info" bundle. It stays -1 when the bundle
     * or key is missing, and showOpenWifiLayout treats -1 as not WEP.
     */
    private int authType = -1;

    /**
     * Maps the threat to the "trigger" value sent in reports. ARP and neighbour spoofing share
     * "arp_spoofing", and any risk type not listed here, including null, falls back to "others".
     */
    private String getRiskTypeName(RiskType riskType) {
        String ret = "others";
        if (riskType == RiskType.ARPSpoofing || riskType == RiskType.NeighborSpoofing) {
            ret = "arp_spoofing";
        } else if (riskType == RiskType.OpenWifi) {
            ret = "open_wifi";
        } else if (riskType == RiskType.SSLStrip) {
            ret = "ssl_strip";
        } else if (riskType == RiskType.SSLSplit) {
            ret = "ssl_split";
        } else if (riskType == RiskType.Karma) {
            ret = "karma";
        }
        return ret;
    }

    /**
     * Scans every entry of the "com.zenrivio.wifi.cfg" storage and deletes those whose key
     * contains "CloseOpenWifiPromo:" and whose int value exceeds 259200; other keys are left
     * alone. It is called from a TaskExecutor runnable in the close dialog's yes branch.
     */
    private void cleanUpExpiredPreferences(Context context) {
        Map<String, ?> map = ((ProtectionConfig) new StorageManagerDelegate(context).getStorage("com.zenrivio.wifi.cfg")).getAll();
        if (!map.isEmpty()) {
            Iterator entries = map.keySet().iterator();
            int _value;
            while (entries.hasNext()) {
                String key = (String) entries.next();
                if (key.contains("CloseOpenWifiPromo:")) {
                    // Each key gets its own try, so a value that cannot be read as an int is only
                    // logged and the loop goes on to the remaining keys.
                    try {
                        _value = ProtectionConfig.getInt(context, key, 0);
                        // Values of 259200 or less are kept; only strictly larger ones are
                        // removed.
                        if (_value > 259200) {
                            ProtectionConfig.remove(context, key);
                            if (Log2.isLoggable(TAG, Log.DEBUG))
                                Log2.debug(TAG, "clean up: " + key + _value);
                        }
                    } catch (Exception e) {
                        if (Log2.isLoggable(TAG, Log.DEBUG))
                            Log2.debug(TAG, "clean up expired preference exception.");
                    }
                }
            }
        }
    }

    /**
     * Builds an untitled dialog from the shared confirmation layout with promotion-specific text.
     * Yes and no taps are forwarded to the caller's listener as BUTTON_POSITIVE and
     * BUTTON_NEGATIVE on this dialog. The dialog never dismisses itself, so the listener must call
     * dismiss.
     */
    private void showNeverPromoteAgainDialog(final DialogInterface.OnClickListener onClickListener) {

        if (Log2.isLoggable(TAG, Log.DEBUG))
            Log2.debug(TAG, "showNeverPromoteAgain");
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the inflated layout visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        View dialogView = View.inflate(getApplicationContext(), LayoutRes.choice_confirmation_dialog, null);
        TextView textView = (TextView) dialogView.findViewById(IdRes.confirmation_content);
        textView.setText(getResources().getString(StringRes.wifi_msc_never_promote_summary));
        ((Button) dialogView.findViewById(IdRes.wifi_yes)).setText(StringRes.wifi_msc_never_promote_yes);
        ((Button) dialogView.findViewById(IdRes.wifi_no)).setText(StringRes.wifi_msc_never_promote_no);
        dialogView.findViewById(IdRes.wifi_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        dialogView.findViewById(IdRes.wifi_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Sends an "event" report with fixed feature, screen and category fields plus the given event,
     * action and desired values. Nothing is sent when the report manager is unavailable, and a new
     * ReportManagerDelegate is created on every call.
     */
    private void reportEvent(String event, String action, String desired) {
        ReportManager2 repManager = new ReportManagerDelegate(MscPromotionWifiActivity.this);
        if (repManager.isAvailable2()) {
            Report r = ReportBuilder.create("event");
            r.putField("event", event);
            r.putField("feature", "Promotion");
            r.putField("screen", "WiFi Popup");
            r.putField("trigger", getRiskTypeName(threatType));
            r.putField("category", "Promotion");
            r.putField("action", action);
            r.putField("interactive", "true");
            r.putField("userInitiated", "true");
            r.putField("desired", desired);
            repManager.report2(r);
            Log2.debug(TAG, "reportEvent");
        }

    }

    /**
     * Returns true only when a close flag exists for this BSSID and the time since it is strictly
     * between 0 and 259200 seconds. Example: a flag of 1000000 and a now of 1003600 give 3600, so
     * true. A flag of 0, a clock earlier than the flag, or a gap of exactly 259200 all give false.
     */
    private boolean shouldShowNeverPromoteAgain() {
        boolean ret = false;
        // Seconds since the epoch truncated to int, the same unit this class passes to
        // saveClosePromoFlag.
        int nowSecond = (int) (System.currentTimeMillis() / 1000);
        int closeFlagTime = WifiUtils2.getClosePromoFlag(getApplicationContext(), wifiBssid);
        // 259200 seconds = 3 days since the promotion was last closed
        if (closeFlagTime > 0 && nowSecond - closeFlagTime > 0 && nowSecond - closeFlagTime < 259200)
            ret = true;

        if (Log2.isLoggable(TAG, Log.DEBUG))
            Log2.debug(TAG, "shouldShowNeverPromoteAgain ret = " + ret);
        return ret;
    }

    /**
     * Sends one "screen" report for the promotion pop-up. It is called only from onCreate, so a
     * new intent delivered to a running instance does not report again.
     */
    private void reportScreen () {
        ReportManager2 repManager = new ReportManagerDelegate(MscPromotionWifiActivity.this);
        if (repManager.isAvailable2()) {
            Report r = ReportBuilder.create("screen");
            r.putField("feature", "Promotion");
            r.putField("screen", "WiFi Popup Promotion - SafeConnect");
            r.putField("trigger", getRiskTypeName(threatType));
            repManager.report2(r);
            Log2.debug(TAG, "reportScreen");
        }
    }

    /**
     * Reads the auth type before any layout is chosen, because showOpenWifiLayout depends on it.
     * Unlike OpenWiFiDetectionActivity, this override does not call super.bindThreatUi; it picks
     * the layout itself and then wires the buttons.
     */
    @Override
    protected void bindThreatUi(Intent intent) {
        View mPart_share_view;
        Bundle b = intent.getBundleExtra("extra_info");
        if (b != null) {
            authType = b.getInt("authentication_type", -1);
        }
        if (Log2.isLoggable(TAG, Log.DEBUG))
            Log2.debug(TAG, "mAuthType: " + authType);
        mPart_share_view  = findViewById(IdRes.msc_state_part_view);
        // Stores threatType as the tag of the threat-type view; the tag is skipped when that view
        // is absent from the layout.
        View activityTypeView = mPart_share_view.findViewById(IdRes.activity_threat_type);
        if( activityTypeView != null ){
            activityTypeView.setTag(threatType);
        }

        // Threat types other than these six leave the summary header unfilled, but the buttons are
        // still wired below.
        switch (threatType) {
            case ARPSpoofing:
            case NeighborSpoofing:{
                showAttackLayout(mPart_share_view);
                break;
            }
            case OpenWifi:{
                showOpenWifiLayout(mPart_share_view);
                break;
            }
            case SSLSplit:
            case SSLStrip:
            case Karma:{
                showSslAttackLayout(mPart_share_view);
                break;
            }
        }

        // Runs on every bindThreatUi call, replacing the previous listeners on the close and
        // install views.
        rebuildOptionMenu();
    }

    /**
     * Spoofing threats get the red header, the attack icon and the generic attack text;
     * showSslAttackLayout passes the same values, so both look identical.
     */
    @Override
    protected  void showAttackLayout(View aView){
        bindThreatSummary(
                aView,
                ResourceIds.ColorRes.wifi_top_color_red,
                ResourceIds.DrawableRes.attack_wifi,
                ResourceIds.StringRes.wifi_general_description_attack,
                wifiSsid,
                ResourceIds.StringRes.wifi_threat_type_attack);
    }

    /**
     * Fills the header inside aView: tints the background layer and sets the icon, the title, the
     * quote-stripped SSID and the threat-type label. Nothing happens if the header view is
     * missing.
     */
    @Override
    protected void bindThreatSummary(
            View aView,
            int topColor,
            int threatCategoryIconRes,
            int titletextRes,
            String itemTitle,
            int secuTypeRes) {
        View viewGroup = null;

        viewGroup = aView.findViewById(ResourceIds.IdRes.msc_state_part_view_up);
        if (viewGroup != null) {
            // Assumes the header background is a LayerDrawable whose rectangle_up layer is a
            // GradientDrawable; any other drawable makes these casts throw.
            LayerDrawable ld = (LayerDrawable) viewGroup.getBackground();
            GradientDrawable rectangle_form = (GradientDrawable) ld.findDrawableByLayerId(IdRes.rectangle_up);
            rectangle_form.setColor(ContextCompat.getColor(this, topColor));
            ImageView iv = (ImageView) viewGroup.findViewById(ResourceIds.IdRes.threat_icon);
            iv.setImageResource(threatCategoryIconRes);

            TextView tv = (TextView) viewGroup.findViewById(ResourceIds.IdRes.activity_title);
            tv.setText(titletextRes);

            tv = (TextView) viewGroup.findViewById(ResourceIds.IdRes.activity_description);
            tv.setText(WifiUtils2.stripQuotes(itemTitle));

            tv = (TextView) viewGroup.findViewById(ResourceIds.IdRes.activity_threat_type);
            bindThreatType(tv, secuTypeRes);


        }
    }

    /**
     * Replaces the base query dialog content with the promotion layout. That layout must contain
     * the summary part and the close and install views that the other methods in this class look
     * up by id.
     */
    @Override
    protected void showQueryDialog() {
        setContentView(LayoutRes.wifi_open_query_msc_dialog);
    }

    /**
     * Both branches use the same colour, icon and description; only the threat-type label differs,
     * WEP versus open.
     */
    @Override
    protected void showOpenWifiLayout(View aView) {
        if (Log2.isLoggable(TAG, Log.DEBUG))
            Log2.debug(TAG, "setOpenWiFiRiskyLevel AuthType: " + authType);

        // authType holds an ordinal, so it is compared against WEP's ordinal; the -1 default falls
        // to the open label.
        if (authType == WifiAuthType.WEP.ordinal()) {
            bindThreatSummary(
                    aView,
                    ResourceIds.ColorRes.wifi_top_color_orange,
                    ResourceIds.DrawableRes.unsecure_wifi,
                    ResourceIds.StringRes.wifi_general_description_unsecured,
                    wifiSsid,
                    ResourceIds.StringRes.wifi_threat_type_wep);


        } else {
            bindThreatSummary(
                    aView,
                    ResourceIds.ColorRes.wifi_top_color_orange,
                    ResourceIds.DrawableRes.unsecure_wifi,
                    ResourceIds.StringRes.wifi_general_description_unsecured ,
                    wifiSsid,
                    ResourceIds.StringRes.wifi_threat_type_open);
        }
    }

    @Override
    protected  void showSslAttackLayout(View aView){
        bindThreatSummary(
                aView,
                ResourceIds.ColorRes.wifi_top_color_red,
                ResourceIds.DrawableRes.attack_wifi,
                ResourceIds.StringRes.wifi_general_description_attack,
                wifiSsid,
                ResourceIds.StringRes.wifi_threat_type_attack);
    }

    /**
     * Wires the two controls of the promotion layout. Close records the dismissal, saves a
     * stay-connected choice for this SSID, and then either finishes at once or, on a repeated
     * close, asks whether to stop promoting. Install opens the configured link. Both paths end by
     * finishing the activity.
     */
    @Override
    protected void rebuildOptionMenu(){
        ((ImageView)findViewById(ResourceIds.IdRes.close_msc_dialog)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Log2.isLoggable(TAG, Log.DEBUG))
                    Log2.debug(TAG, "on click close");
                reportEvent("promotion_safeconnect_wifipopup_dismiss", "Dismiss", "false");
                // Stored as stayConnected, ":" and the SSID, so the saved choice names the network
                // it applies to.
                ProtectionConfig.getPreferences(getApplicationContext()).getEditor()
                        .putString(WifiChoices.lastChoice, WifiChoices.stayConnected + ":" + wifiSsid).apply();

                // The first close only stamps the time; a close within the window after that stamp
                // gets the never-promote question instead.
                if (shouldShowNeverPromoteAgain()) {
                    showNeverPromoteAgainDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        // Yes whitelists the network through the base handler and prunes stale
                        // close flags in a TaskExecutor runnable. No restarts the window by saving
                        // a fresh timestamp.
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            handleQueryResult(QueryResult.WHITELIST_IT);
                            TaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    cleanUpExpiredPreferences(getApplicationContext());
                                }
                            });
                        } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                            WifiUtils2.saveClosePromoFlag(getApplicationContext(), wifiBssid, (int) (System.currentTimeMillis() / 1000));
                        }
                        // The dialog is dismissed before finish so its window is not left attached
                        // to a finished activity.
                        dialog.dismiss();
                        finish();
                        }
                    });
                } else {
                    // Outside the window, including the very first close, the timestamp is saved
                    // or overwritten and the pop-up closes without a question.
                    WifiUtils2.saveClosePromoFlag(getApplicationContext(), wifiBssid, (int) (System.currentTimeMillis() / 1000));
                    finish();
                 }
            }
        });

        ((Button)findViewById(ResourceIds.IdRes.msc_button_install)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is reported before the link is opened, so it is sent even when no app
                // can handle the link.
                reportEvent("promotion_safeconnect_wifipopup_go_to_install", "Go to Install", "true");
                try {
                    // ProtectionConfig can override the link under CFG_MSC_LINK; otherwise the
                    // built-in default is parsed.
                    String link = ProtectionConfig.getString(getApplicationContext(), CFG_MSC_LINK, DEFAULT_MSC_LINK);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);
                } catch (Exception e) {
                    // A failure to start the viewer, such as no app handling the URI, is only
                    // logged, and finish still runs.
                    Log2.debug(TAG,"Exception when going to install the app");
                }
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tapping outside the pop-up must not close it, so only the close and install controls end
        // the activity.
        setFinishOnTouchOutside(false);
        reportScreen();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reapplied when a new intent reaches an existing instance; no screen report is sent on
        // this path.
        setFinishOnTouchOutside(false);
    }
}
