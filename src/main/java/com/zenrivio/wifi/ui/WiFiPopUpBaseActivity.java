/*
 * Base for the Wi-Fi threat popups: it reads the network and risk type from the launching intent,
 * fills a shared query layout with the colors, icons and texts for that risk, and turns the user's
 * button choice into a QueryResult. A connect or disconnect choice is applied directly, or, when
 * the same unchecked choice was made for this SSID within the last three days, only after a
 * confirmation dialog. Action times live in a private "action_storage" preference file, which is
 * pruned on each write. Trusting or blocking saves a network record, disconnecting forgets the
 * network below API 26, and handleQueryResult finishes the popup in every case; on destroy the
 * shared launcher is asked to start any queued popups.
 */
package com.zenrivio.wifi.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.result.WifiRisk.RiskType;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wifi.util.WifiNetworkRecord;
import com.zenrivio.wifi.util.WifiUtils2;
import com.ixsarix.utils.CommonPhoneUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The base class of all wifi attack pop dialog box, which provides all kinds of
 * common functionality pieces.
 *
 */
public abstract class WiFiPopUpBaseActivity extends BaseActivity {

    /** the SharedPreferences */
    private SharedPreferences prefs;

    /**
     * SSID under review, taken from the intent or, as a fallback, from the current connection; it
     * is used in the texts, the preference keys and the connection check in onResume.
     */
    protected String wifiSsid;

    /**
     * BSSID taken from the same source as wifiSsid; it is stored in the trusted or blocked record.
     */
    protected String wifiBssid;

    /**
     * Risk type read from the "extra_info" bundle; it selects the layout variant in bindThreatUi
     * and is stored in saved records.
     */
    protected RiskType threatType;

    /**
     * Threat id from the extras bundle, or -1 when the bundle has no id.
     */
    protected long threatId;

    /** memorize choices for Open WiFi */
    private CheckBox rememberChoice;

    /**
     * handleQueryResult maps each value to saving a record, disconnecting, or nothing, and then
     * closes the popup.
     */
    protected enum QueryResult {
        UNKNOWN, REMAIN_CONNECTED, DISCONNECT_CURRENT, BLACKLIST_IT, WHITELIST_IT
    }

    private static String TAG = "WiFiPopUpBaseActivity";

    /** Sets the query dialog layout. */
    protected void showQueryDialog() {
        // This must run before bindThreatUi, which looks up its views in this layout.
        setContentView(ResourceIds.LayoutRes.wifi_open_query_dialog);
    }

    /** Binds the layout for ARP and neighbor spoofing attacks. */
    protected void showAttackLayout(View rootView) {
        // Red header with all three activity icons crossed out.
        bindThreatSummary(rootView, ResourceIds.ColorRes.wifi_top_color_red,
                ResourceIds.DrawableRes.attack_wifi, ResourceIds.StringRes.wifi_general_description_attack,
                wifiSsid, ResourceIds.StringRes.wifi_threat_type_attack);
        bindThreatIcons(rootView, ResourceIds.DrawableRes.ic_finance_dont, ResourceIds.DrawableRes.ic_chat_dont,
                ResourceIds.DrawableRes.ic_video_dont);
    }

    /** Binds the layout for an open Wi-Fi network. */
    protected void showOpenWifiLayout(View rootView) {
        // Orange header; unlike the attack layouts, video keeps its normal icon.
        bindThreatSummary(rootView, ResourceIds.ColorRes.wifi_top_color_orange,
                ResourceIds.DrawableRes.unsecure_wifi, ResourceIds.StringRes.wifi_general_description_unsecured,
                wifiSsid, ResourceIds.StringRes.wifi_threat_type_open);
        bindThreatIcons(rootView, ResourceIds.DrawableRes.ic_finance_dont, ResourceIds.DrawableRes.ic_chat_dont,
                ResourceIds.DrawableRes.ic_video);
    }

    /** Binds the layout for SSL and Karma attacks. */
    protected void showSslAttackLayout(View rootView) {
        // Uses the same header, texts and icons as showAttackLayout; only the recommendation text
        // set in bindThreatUi differs.
        bindThreatSummary(rootView, ResourceIds.ColorRes.wifi_top_color_red, ResourceIds.DrawableRes.attack_wifi,
                ResourceIds.StringRes.wifi_general_description_attack, wifiSsid,
                ResourceIds.StringRes.wifi_threat_type_attack);
        bindThreatIcons(rootView, ResourceIds.DrawableRes.ic_finance_dont, ResourceIds.DrawableRes.ic_chat_dont,
                ResourceIds.DrawableRes.ic_video_dont);
    }

    /** Bind data to threat icons. */
    protected void bindThreatIcons(View rootView, int financeIcon, int chatIcon, int videoIcon) {
        ((TextView) rootView.findViewById(ResourceIds.IdRes.activity_finance)).setCompoundDrawablesWithIntrinsicBounds(0, financeIcon, 0, 0);
        ((TextView) rootView.findViewById(ResourceIds.IdRes.activity_chat)).setCompoundDrawablesWithIntrinsicBounds(0, chatIcon, 0, 0);
        ((TextView) rootView.findViewById(ResourceIds.IdRes.activity_video)).setCompoundDrawablesWithIntrinsicBounds(0, videoIcon, 0, 0);
    }

    /** Set data to threat summary. */
    protected void bindThreatSummary(View rootView, int colorId, int attackIcon, int title, String description, int threatTypeText) {
        // The header background must be a LayerDrawable whose rectangle_up layer is a
        // GradientDrawable, or the casts below throw. When the header view is absent, nothing here
        // is bound.
        View upperLayout = rootView.findViewById(ResourceIds.IdRes.state_part_view_up);

        if (null != upperLayout) {
            // modify color
            LayerDrawable upperDrawable = (LayerDrawable) upperLayout.getBackground();
            GradientDrawable upperShape = (GradientDrawable) upperDrawable.findDrawableByLayerId(ResourceIds.IdRes.rectangle_up);
            upperShape.setColor(ContextCompat.getColor(this, colorId));

            ((ImageView) upperLayout.findViewById(ResourceIds.IdRes.threat_icon)).setImageResource(attackIcon);
            ((TextView) upperLayout.findViewById(ResourceIds.IdRes.activity_title)).setText(title);
            
            // Callers pass the SSID as the description; an SSID taken from WifiInfo.getSSID() can
            // be wrapped in double quotes, so it passes through WifiUtils2.stripQuotes before
            // display.
            description = WifiUtils2.stripQuotes(description);
            ((TextView) upperLayout.findViewById(ResourceIds.IdRes.activity_description)).setText(description);

            // This relies on bindThreatUi having tagged the view with threatType before the layout
            // methods ran.
            bindThreatType((TextView) upperLayout.findViewById(ResourceIds.IdRes.activity_threat_type), threatTypeText);
        }
    }

    /**
     * Show the threat type; for attack types tagged on the view, show it as a
     * link to the help screen.
     */
    protected void bindThreatType(TextView threatTextView, int textId) {
        // The tag comes from bindThreatUi. Attack risk types get a styled message with an icon and
        // open the help screen when tapped. A tag of any other RiskType, such as OpenWifi, leaves
        // the view as the layout defines it. A missing tag gets the plain text with its drawables
        // cleared.
        Object dataTag = threatTextView.getTag();
        if (dataTag != null && dataTag instanceof RiskType) {
            RiskType riskType = (RiskType) dataTag;
            if (riskType == RiskType.ARPSpoofing || riskType == RiskType.NeighborSpoofing
                    || riskType == RiskType.SSLSplit || riskType == RiskType.SSLStrip
                    || riskType == RiskType.Karma) {
                CommonPhoneUtils.setStyledText(this, threatTextView, WifiUtils2.getRiskMessageWithIcon(
                        this, textId, riskType));
                threatTextView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // initDecorDelegate opens the help screen, and subclasses can override it.
                        initDecorDelegate();
                    }

                });
            }
        } else {
            threatTextView.setText(textId);
            CommonPhoneUtils.setCompoundDrawables(threatTextView, 0, 0, 0, 0);
        }
    }
    
    /** Wire up the action buttons. */
    protected void rebuildOptionMenu() {

        // disconnect current network
        Button disconnectBtn = (Button) findViewById(ResourceIds.IdRes.button_disconnect);
        // button_disconnect is not null-checked, so every layout used here must contain it. The
        // remember flag comes from the checkbox, or is false when the layout has none.
        disconnectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rememberChoice != null) {
                    boolean isStrict = rememberChoice.isChecked();
                    onDisconnectRequested(isStrict);
                } else {
                    onDisconnectRequested(false);
                }
            }
        });

        Button connectNetBtn = (Button) findViewById(ResourceIds.IdRes.button_connect);
        // The connect buttons are optional; each one that is present gets a listener.
        if (null != connectNetBtn) {
            connectNetBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rememberChoice != null) {
                        boolean isStrict = rememberChoice.isChecked();
                        onConnectRequested(isStrict);
                    } else {
                        onConnectRequested(false);
                    }
                }
            });
        }

        // Connect-now passes false, so it goes through the three-day repeat check; connect-always
        // passes true and trusts the network at once.
        Button connectNowButton = (Button) findViewById(ResourceIds.IdRes.button_connect_now);
        if (null != connectNowButton) {
            connectNowButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean always = false;
                    onConnectRequested(always);
                }

            });
        }

        Button alwaysConnectButton = (Button) findViewById(ResourceIds.IdRes.button_connect_always);
        if (null != alwaysConnectButton) {
            alwaysConnectButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean always = true;
                    onConnectRequested(always);
                }

            });
        }

    }

    /**
     * Keys are scoped per subclass and SSID. For example, a subclass named X on SSID Home with the
     * connect key gives "X:Home:unchecked_connect_counter", so popups of different classes keep
     * separate histories.
     */
    private String buildPrefKey(String ssid, String countKey) {
        return this.getClass().getSimpleName() + ":" + ssid + ":" + countKey;
    }

    protected void onDisconnectRequested(boolean remember) {

        // On API 26 and higher nothing is recorded and the popup stays open; onResume finishes it
        // once the device is no longer on this SSID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // on API 26+ the user is sent to the Wi-Fi settings instead
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            ToastFactory.createWithText(this, this.getString(ResourceIds.StringRes.wifi_tutorial_disconnect, wifiSsid),
                    Toast.LENGTH_LONG).show();
        } else {
            // A checked remember box blocks the network straight away, with no confirmation.
            if (remember) {
                handleQueryResult(remember ? QueryResult.BLACKLIST_IT : QueryResult.DISCONNECT_CURRENT);
            } else {

                // When unchecked, confirmation is asked only if the same unchecked disconnect was
                // made for this SSID within three days; otherwise the network is just
                // disconnected.
                resolveRememberedChoice(remember, "unchecked_disconnect_counter",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes in the confirmation escalates to blocking; No keeps a plain
                                // disconnect.
                                boolean remember = (Dialog.BUTTON_POSITIVE == which);
                                handleQueryResult(remember ? QueryResult.BLACKLIST_IT : QueryResult.DISCONNECT_CURRENT);
                                // Closing the dialog is left to this listener; showConfirmDialog
                                // does not dismiss it.
                                dialog.dismiss();
                            }
                        });
            }
        }
    }

    protected void onConnectRequested(boolean remember) {

        // A checked remember box trusts the network at once.
        if (remember) {
            handleQueryResult(remember ? QueryResult.WHITELIST_IT : QueryResult.REMAIN_CONNECTED);
        } else {

            // When unchecked, this runs the same three-day repeat check as disconnect, with its
            // own key.
            resolveRememberedChoice(remember, "unchecked_connect_counter",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes escalates to trusting; No only stays connected, which saves
                            // nothing.
                            boolean remember = (Dialog.BUTTON_POSITIVE == which);
                            handleQueryResult(remember ? QueryResult.WHITELIST_IT : QueryResult.REMAIN_CONNECTED);
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * prefs must already be set; resolveRememberedChoice assigns it before calling here. A missing
     * key defaults to now, which gives a difference of 0 and is not counted as recent.
     */
    private boolean wasActionRecent(final String prefKey) {
        // 3*24*60*60*1000 = 259,200,000 ms, which fits in int range.
        final long THREE_DAYS_IN_MILLISECONDS = 3 * 24 * 60 * 60 * 1000;

        boolean wasRecent = false;

        long currentActionTime = System.currentTimeMillis();
        long lastActionTime = prefs.getLong(prefKey, currentActionTime);

        // Example: a last action one day ago gives 86,400,000 ms, which lies inside (0,
        // 259,200,000) and counts as recent. A stored time in the future gives a negative
        // difference and does not count.
        if (0 < currentActionTime - lastActionTime
                && currentActionTime - lastActionTime < THREE_DAYS_IN_MILLISECONDS) {
            wasRecent = true;
        }
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "current action: " + prefKey + ", last action time: "
                    + DateFormat.getDateTimeInstance().format(new Date(lastActionTime)));
        }

        return wasRecent;
    }

    /**
     * This is handed to TaskExecutor. The recent check has already read the old value, so the
     * current action is not counted against itself.
     */
    private void recordActionTime(final String prefKey) {
        final long THREE_DAYS_IN_MILLISECONDS = 3 * 24 * 60 * 60 * 1000;

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long actionTime = System.currentTimeMillis();
                SharedPreferences.Editor editor = prefs.edit();

                // leave only last 3 days records
                Map<String, ?> allActions = prefs.getAll();
                // Pruning scans every Long value in the file, not only this key, and marks any
                // entry more than three days older than now.
                if (null != allActions) {
                    List<String> expiredKeys = new LinkedList<String>();
                    for (String key : allActions.keySet()) {
                        Object value = allActions.get(key);
                        if (value instanceof Long) {
                            long timeInPrefs = (Long) value;
                            if (actionTime - timeInPrefs > THREE_DAYS_IN_MILLISECONDS) {
                                expiredKeys.add(key);
                            }
                        }
                    }

                    for (String key : expiredKeys) {
                        editor.remove(key);
                    }
                }

                // The new time is put after the removals in the same editor, so this key is kept
                // even if its old value had expired.
                editor.putLong(prefKey, actionTime).apply();
            }
        });
    }

    /**
     * Shows a confirmation dialog when the same action was taken for this
     * network within the last three days; otherwise applies the choice
     * directly.
     *
     * @param choice : whether the choice should be remembered
     * @param countKey : action key
     * @param confirmDlgListener : dialog listener
     */
    protected void resolveRememberedChoice(boolean choice, final String countKey,
            DialogInterface.OnClickListener confirmDlgListener) {
        // prefs is assigned here, so wasActionRecent and recordActionTime depend on this method
        // having run first.
        prefs = getSharedPreferences("action_storage", Context.MODE_PRIVATE);
        String countPrefKey = buildPrefKey(wifiSsid, countKey);

        boolean isRecentAction = wasActionRecent(countPrefKey);
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Show remember dialog: " + isRecentAction);
        }
        // The time is recorded before branching, so both a confirmed action and a direct one
        // refresh the timestamp.
        recordActionTime(countPrefKey);

        // A recent repeat shows the dialog and leaves handleQueryResult to its listener; otherwise
        // the choice is applied now and the popup finishes.
        if (isRecentAction) {
            showConfirmDialog(countKey, confirmDlgListener);
        } else {
            // Only the two known keys map to results; any other key records a time and does
            // nothing else.
            if ("unchecked_disconnect_counter".equals(countKey)) {
                handleQueryResult(choice ? QueryResult.BLACKLIST_IT : QueryResult.DISCONNECT_CURRENT);
            } else if ("unchecked_connect_counter".equals(countKey)) {
                handleQueryResult(choice ? QueryResult.WHITELIST_IT : QueryResult.REMAIN_CONNECTED);
            }
        }
    }

    /** Shows the confirmation dialog for the given action. */
    private void showConfirmDialog(final String countKey, final DialogInterface.OnClickListener listener) {

        // A title-less dialog with a transparent window, so the inflated layout supplies the whole
        // look.
        Dialog confirmDialog = new Dialog(this);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window dialogWindow = confirmDialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // The layout must contain confirmation_content, wifi_yes and wifi_no.
        View rootView = View.inflate(this.getApplicationContext(), ResourceIds.LayoutRes.choice_confirmation_dialog, null);
        // The disconnect variant also relabels both buttons; the connect variant keeps the labels
        // from the layout.
        if ("unchecked_disconnect_counter".equals(countKey)) {
            TextView openWifiConfirmation = (TextView) rootView.findViewById(ResourceIds.IdRes.confirmation_content);
           String openWifiText =  getResources().getString(
                    ResourceIds.StringRes.open_wifi_connect_confirmation_block,
                    wifiSsid);
            openWifiConfirmation.setText(openWifiText);

            Button wifiYes = (Button) rootView.findViewById(ResourceIds.IdRes.wifi_yes);
            wifiYes.setText(ResourceIds.StringRes.wifi_yes_block);
            Button wifiNo = (Button) rootView.findViewById(ResourceIds.IdRes.wifi_no);
            wifiNo.setText(ResourceIds.StringRes.wifi_no_block);
        } else if ("unchecked_connect_counter".equals(countKey)) {
            String openWifiText = getResources().getString(
                    ResourceIds.StringRes.open_wifi_connect_confirmation_trust,
                    wifiSsid);
            ((TextView) rootView.findViewById(ResourceIds.IdRes.confirmation_content))
                    .setText(openWifiText);
        }

        rootView.findViewById(ResourceIds.IdRes.wifi_yes).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both buttons forward to the caller's listener with the matching button constant.
                listener.onClick(confirmDialog, Dialog.BUTTON_POSITIVE);
            }

        });
        rootView.findViewById(ResourceIds.IdRes.wifi_no).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onClick(confirmDialog, Dialog.BUTTON_NEGATIVE);
            }

        });

        confirmDialog.setContentView(rootView);
        confirmDialog.show();
    }

    /**
     * Requires a recommendations TextView in the current content view.
     */
    protected void setRecommendationText(int resId) {
        TextView recommendationText = (TextView) findViewById(ResourceIds.IdRes.recommendations);
        recommendationText.setText(resId);
    }

    protected void handleQueryResult(QueryResult queryResult) {

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "user selection is [" + queryResult.toString() + "]");
        }

        // Trusted and blocked records differ only in riskCount, 2 or 1; both carry the current
        // time, SSID, BSSID and threat type.
        switch (queryResult) {
            case WHITELIST_IT:
                WifiNetworkRecord networkTrust = new WifiNetworkRecord();
                networkTrust.timestamp = System.currentTimeMillis();
                networkTrust.riskCount = 2; // trusted
                networkTrust.riskType = threatType;
                networkTrust.bssid = wifiBssid;
                networkTrust.ssid = wifiSsid;
                SavedListManager.getInstance(this).saveEntry(networkTrust);
                break;
            case BLACKLIST_IT:
                WifiNetworkRecord networkStrict = new WifiNetworkRecord();
                networkStrict.timestamp = System.currentTimeMillis();
                networkStrict.riskCount = 1; // blacklisted
                networkStrict.riskType = threatType;
                networkStrict.bssid = wifiBssid;
                networkStrict.ssid = wifiSsid;

                SavedListManager.getInstance(this).saveEntry(networkStrict);
                // a blacklisted network is also disconnected
            case DISCONNECT_CURRENT:
                // Forgetting the network and the toast happen only below API 26; the toast is
                // posted through runOnUiThread.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    WifiUtils2.forgetNetwork(this.getApplicationContext());
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            ToastFactory.createWithText(getApplicationContext(),
                                    getResources().getString(
                                            ResourceIds.StringRes.open_wifi_disconnect_confirmation, wifiSsid),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }
                break;
            default:
                break;
        }

        // Every result, including UNKNOWN and REMAIN_CONNECTED, closes the popup.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.debug(TAG, "onCreate");
        // The layout is set before the intent is handled because bindThreatUi looks up its views.
        showQueryDialog();
        handleIntent(getIntent());

    }

    private void handleIntent(Intent intent) {
        // The popup closes on a missing intent, on a finish request from
        // WifiActivityLauncher.releaseLaunched, or when the network cannot be determined.
        if (!parseIntentExtras(intent)) {
            finish();
        } else {
            // bind data to UI
            bindThreatUi(intent);
            // Tapping outside is one way out besides the buttons, since back is ignored.
            setFinishOnTouchOutside(true);
        }
    }

    @Override
    public void onBackPressed() {
        // back is ignored; the user has to pick an option
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log2.debug(TAG, "onNewIntent");
        // A reused instance rebinds to the new intent; a finish request that arrives this way
        // closes it.
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        // After super, the popup closes if the device is no longer connected to wifiSsid.
        super.onResume();
        // finish when no longer connected to this network
        if (!WifiUtils2.isConnectedTo(this, wifiSsid)) {
            finish();
        }
    }

    /** Bind data of current threat to layout. */
    protected void bindThreatUi(Intent intent) {
        // state_part_view must exist. The threat type view is tagged before the layout methods run
        // so that bindThreatType can read the tag.
        View rootView = findViewById(ResourceIds.IdRes.state_part_view);
        View threatTypeContainer = rootView.findViewById(ResourceIds.IdRes.activity_threat_type);
        if (threatTypeContainer != null) {
            threatTypeContainer.setTag(threatType);
        }

        // The remember checkbox is optional; the button listeners treat a missing one as
        // unchecked.
        rememberChoice = (CheckBox) findViewById(ResourceIds.IdRes.ws_remember_choice);

        switch (threatType) {
            case OpenWifi:
                showOpenWifiLayout(rootView);
                setRecommendationText(ResourceIds.StringRes.wifi_open_description);
                break;

            // Attack types pre-check remember, so a tap on disconnect blocks the network
            // immediately unless the user unticks the box.
            case ARPSpoofing:
            case NeighborSpoofing:
                showAttackLayout(rootView);
                setRecommendationText(ResourceIds.StringRes.wifi_arp_description);
                if (rememberChoice != null) {
                    rememberChoice.setChecked(true);
                }
                break;

            case SSLSplit:
            case SSLStrip:
            case Karma:
                showSslAttackLayout(rootView);
                setRecommendationText(ResourceIds.StringRes.wifi_sslstrip_description);
                if (rememberChoice != null) {
                    rememberChoice.setChecked(true);
                }
                break;
            default:
                break;
        }
        // Listeners are attached last, after rememberChoice has been looked up.
        rebuildOptionMenu();
    }

    @Override
    protected void onDestroy() {
        // After super, the shared launcher starts any queued popups; this is how a popup closed by
        // releaseLaunched gets its successor shown.
        super.onDestroy();

        // launch the next pending popup, if any
        WifiActivityLauncher.getInstance(this).launchPending();

        Log2.debug(TAG, "onDestroy");
    }

    /** parse intent extras */
    protected boolean parseIntentExtras(Intent intent) {
        // WifiActivityLauncher.releaseLaunched sets "finish activity" to close an earlier popup.
        if ((null == intent) || intent.getBooleanExtra("finish activity", false)) {
            return false;
        }

        wifiSsid = intent.getStringExtra("wifi ssid");
        wifiBssid = intent.getStringExtra("wifi bssid");

        // try to solve the case when intent does not contain enough
        // information by find out currently connected wifi network
        if (TextUtils.isEmpty(wifiSsid) || TextUtils.isEmpty(wifiBssid)) {
            // If either extra is empty, both values are taken from the current connection; a
            // missing manager, missing connection info or null BSSID rejects the intent.
            WifiManager wfMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (null == wfMgr) {
                return false;
            }

            WifiInfo wfi = wfMgr.getConnectionInfo();
            if (null == wfi) {
                return false;
            }

            wifiSsid = wfi.getSSID();
            wifiBssid = wfi.getBSSID();

            if (null == wifiBssid) {
                return false;
            }
        }

        // Without an "extra_info" bundle, threatType and threatId keep their previous values,
        // which are null and 0 on first creation.
        Bundle extrasBundle = intent.getBundleExtra("extra_info");

        if (null != extrasBundle) {

            // A missing type key defaults to OpenWifi; the name must match a RiskType constant, or
            // Enum.valueOf throws.
            threatType = RiskType.valueOf(extrasBundle.getString("detection_threat_type",
                    RiskType.OpenWifi.name()));
            threatId = extrasBundle.getLong("detection_threat_id", -1);
        }
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Threat type: " + threatType);
        }
        return true;
    }

    /**
     * Opens the help activity; this runs when an attack threat type is tapped.
     */
    protected void initDecorDelegate() {
        WifiAttackHelpOutActivity.startHelpActivity(this);
    }
}
