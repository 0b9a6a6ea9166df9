/*
 * Shows a feature entry whose summary describes the paired watch. refreshSummary() builds that
 * summary as HTML from StateManager, ConfigManager, preferences and license checks. Local
 * broadcasts for connectivity, battery and location are registered in onStart() and removed in
 * onStop(). Each of them triggers a rebuild, and the battery one first stores a whole-number
 * percentage in batteryLife for the summary to read. When connected, the summary lists phone-side
 * and watch-side settings as on or off in safe or reminder colors. When disconnected, it shows the
 * last-connection time from formatLastConnected() and the location from getDeviceName();
 * onResume() also pushes a data item to the watch before rebuilding.
 */
package com.zenrivio.wear.mmssuite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.lorberia.utils.WearableDataSender;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Entry fragment showing the connection state and the settings of the paired watch.
 */
public class WearDialogEntryFragment extends FeatureFragment {

    /**
     * Tag checked with Tracer.isLoggable before each receiver's debug message, so the message
     * string is only built when debug logging is enabled for this tag.
     */
    private static final String logTag = WearDialogEntryFragment.class.getSimpleName();

    /**
     * Ignores the intent's extras and only rebuilds the summary, which re-reads the disconnect
     * location through getDeviceName().
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent loc) {
            if (Tracer.isLoggable(logTag, Log.DEBUG)) {
                Tracer.d(logTag, "Intent recieved ["+loc.getAction().toString()+"]");
            }
            refreshSummary();
        }
    };

    /**
     * Rebuilds the summary so that both the connected or disconnected layout and the enabled state
     * passed to updateFeature() follow the latest StateManager value.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent connectivity) {
            if (Tracer.isLoggable(logTag, Log.DEBUG)) {
                Tracer.d(logTag, "Intent recieved ["+connectivity.getAction().toString()+"]");
            }
            refreshSummary();
        }
    };
    
    /**
     * Last battery percentage as whole-number text. It stays empty until the first battery
     * broadcast, and while it is empty refreshSummary() leaves out the battery line.
     */
    private String batteryLife = "";

    /**
     * Reads the "batteryLife" string extra, rounds it to two decimals and then truncates it to an
     * int; for example "87.456" becomes 87.46 and then "87", which is stored before the rebuild.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent batteryStatus){
            if (Tracer.isLoggable(logTag, Log.DEBUG)) {
                Tracer.d(logTag, "Intent recieved ["+batteryStatus.getAction().toString()+"]");
            }
            if (batteryStatus != null){
                Bundle extras = batteryStatus.getExtras();
                if (extras != null){
                    String temp = extras.getString("batteryLife");
                    // Compares the raw extra with the stored whole-number text, ignoring case, and
                    // rebuilds only when they differ. "87" after "87" is skipped, while "87.4"
                    // after "87" still refreshes.
                    if(!batteryLife.equalsIgnoreCase(temp)){
                        String percent = temp;
                        double level= Double.parseDouble(percent);
                        level = Math.round(level * 100.0) / 100.0;
                        percent = ""+(int)level;
                        batteryLife = percent;
                        refreshSummary();
                    }
                }
            }
        }
    };

    /**
     * Summary widget looked up in onCreateView(); refreshSummary() clears its compound drawables
     * on every rebuild, so it must be set before any rebuild runs.
     */
    private TextView summaryView = null;

    /**
     * The title starts as the stored device name and is set again from StateManager on each
     * summary rebuild, so a renamed device shows after the next refresh.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        this.featureName = context.getString(ResourceIds.StringRes.feature_wear_mainpage);
        this.iconId = ResourceIds.DrawableRes.ic_wear;
        title = StateManager.getInstance(getActivity()).getIotName();
        disabledIconId = ResourceIds.DrawableRes.ic_wear_disabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        summaryView = (TextView) rootView.findViewById(android.R.id.summary);
        // Applies the enabled look from isFeatureEnabled() straight away; onResume() and every
        // later rebuild replace it with the watch-connection state.
        updateFeature(isFeatureEnabled());

        return rootView;
    }

    /**
     * Builds a data item at path "/notification/" whose "action" int is 13. It hands the item,
     * with the current activity, to the shared WearableDataSender's sendDataWhenConnected.
     */
    private void sendNotificationAction() {
        WearableDataSender sender = WearableDataSender.getInstance();
        PutDataMapRequest map = PutDataMapRequest.create("/notification/");
        map.getDataMap().putInt("action", 13);
        sender.sendDataWhenConnected(this.getActivity(), map);
    }

    /**
     * Returns the stored disconnect location. It returns null when there is no activity or the
     * stored value equals the empty string, which lets refreshSummary() drop the location line.
     */
    private String getDeviceName() {
        Activity activity = getActivity();
        if (activity != null) {
            String disconnectLoc = StateManager.getInstance( activity )
                    .getIotDisconnectLoc();

            if(!disconnectLoc.equals("")) {
                return disconnectLoc;
            }
        }

        return null;
    }

    /**
     * Each time onResume() runs, action 13 is sent to the watch and the summary is rebuilt from current
     * state.
     */
    @Override
    public void onResume() {
        super.onResume();
        sendNotificationAction();
        refreshSummary();
    }

    /**
     * Refresh the summary page based on the current state
     */
    private void refreshSummary() {
        // Does nothing while getActivity() returns null, leaving the previous title and summary on
        // screen.
        Activity activity = getActivity();
        if(activity != null ) {
            setTitle(StateManager.getInstance(activity).getIotName());

            StringBuilder builder = new StringBuilder(100);

            StateManager sm = StateManager.getInstance(activity);

            // The connection flag picks which layout is built and also drives updateFeature(), so
            // the entry's enabled state matches the summary shown.
            if(sm.isWatchConnection()) {
                updateFeature(true);
                // Writes colors as six hex digits by masking off the alpha byte of the ARGB
                // resource value; for example 0xFF4CAF50 & 0xFFFFFF prints as 4CAF50 inside the
                // font tag.
                builder.append(String.format("<font color=\"#%06X\">%s</font>" + "<br/>", activity
                        .getResources().getColor(ResourceIds.ColorRes.text_safe)
                        & 0xFFFFFF, getString(ResourceIds.StringRes.state_connected)));

                // Adds the battery line and both settings sections only when
                // WATCH_MANAGER_DISCONNECT is on; otherwise a connected summary is just the
                // connected line.
                if (ConfigManager.getInstance(activity).getBooleanConfig(
                        ConfigManager.Configuration.WATCH_MANAGER_DISCONNECT)) {
                    if(!batteryLife.equals("")) {
                        builder.append(getString(ResourceIds.StringRes.battery_life_left, batteryLife ));
                    }

                    // Phone-side section: a bold header, then notify and vibrate lines. Each line
                    // reads on in the safe color or off in the reminder color, and each flag is
                    // read twice, once for the color and once for the text.
                    builder.append(String.format("<br/>" + "<br/>"
                            + "<b>%s</b>" + "<br/>"
                            + "%s: <font color=\"#%06X\">%s</font>" + "<br/>"
                            + "%s: <font color=\"#%06X\">%s</font>",
                            getString(ResourceIds.StringRes.mobile_setting_header),
                            getString(ResourceIds.StringRes.notify_setting_item),
                            (sm.isWearNotifyDeviceEnabled() ? activity
                                    .getResources()
                                    .getColor(ResourceIds.ColorRes.text_safe)
                                    & 0xFFFFFF
                                    : activity
                                            .getResources()
                                            .getColor(ResourceIds.ColorRes.text_reminder)
                                            & 0xFFFFFF)
                            ,
                            (sm.isWearNotifyDeviceEnabled() ? getString(ResourceIds.StringRes.state_on)
                                    : getString(ResourceIds.StringRes.state_off)),
                            getString(ResourceIds.StringRes.vibrate_setting_item),
                            (sm.isWearVibrateDeviceEnabled() ? activity
                                    .getResources()
                                    .getColor(ResourceIds.ColorRes.text_safe)
                                    & 0xFFFFFF
                                    : activity
                                            .getResources()
                                            .getColor(ResourceIds.ColorRes.text_reminder)
                                            & 0xFFFFFF),
                            (sm.isWearVibrateDeviceEnabled() ? getString(ResourceIds.StringRes.state_on)
                                    : getString(ResourceIds.StringRes.state_off))));

                    // The alarm and lock lines both need the "user_registered" preference. The
                    // alarm line also needs the EWS component and the ws feature from
                    // ComponentRegistrar, while the lock line needs only the lock feature.
                    if (PreferenceUtils.getBoolean(activity,
                            "user_registered")) {
                        final ComponentRegistrar registrar = new ComponentRegistrar( activity );
                        if(MSSComponentConfig.EWS.isEnabled( activity ) && registrar.isFeatureEnabled(activity.getString(ResourceIds.StringRes.feature_ws))) {
                            builder.append(String.format("<br/>"
                                    + "%s: <font color=\"#%06X\">%s</font>",
                                    getString(ResourceIds.StringRes.alarm_setting_item),
                                    (sm.isWearSoundEnabled() ? activity
                                            .getResources()
                                            .getColor(ResourceIds.ColorRes.text_safe)
                                            & 0xFFFFFF
                                            : activity
                                                    .getResources()
                                                    .getColor(ResourceIds.ColorRes.text_reminder)
                                                    & 0xFFFFFF),
                                    (sm.isWearSoundEnabled() ? getString(ResourceIds.StringRes.state_on)
                                            : getString(ResourceIds.StringRes.state_off))));
                        }
                        if(registrar.isFeatureEnabled(activity.getString(ResourceIds.StringRes.feature_lock))) {
                            builder.append(String.format("<br/>"
                                    + "%s: <font color=\"#%06X\">%s</font>",
                                    getString(ResourceIds.StringRes.autolock_setting_item),
                                    (sm.isWearLockDeviceEnabled() ? activity
                                            .getResources()
                                            .getColor(ResourceIds.ColorRes.text_safe)
                                            & 0xFFFFFF
                                            : activity
                                                    .getResources()
                                                    .getColor(ResourceIds.ColorRes.text_reminder)
                                                    & 0xFFFFFF),
                                    (sm.isWearLockDeviceEnabled() ? getString(ResourceIds.StringRes.state_on)
                                            : getString(ResourceIds.StringRes.state_off))));
                        }
                    }
                    // Watch-side section, built the same way from the watch notify and vibrate
                    // flags. It always comes after the phone lines and any alarm or lock lines.
                    builder.append(String.format("<br/>" + "<br/>"
                            + "<b>%s</b>" + "<br/>"
                            + "%s: <font color=\"#%06X\">%s</font>" + "<br/>"
                            + "%s: <font color=\"#%06X\">%s</font>",
                            getString(ResourceIds.StringRes.watch_setting_header),
                            getString(ResourceIds.StringRes.notify_setting_item),
                            (sm.isWearNotifyWatchEnabled() ? activity
                                    .getResources()
                                    .getColor(ResourceIds.ColorRes.text_safe)
                                    & 0xFFFFFF
                                    : activity
                                            .getResources()
                                            .getColor(ResourceIds.ColorRes.text_reminder)
                                            & 0xFFFFFF),
                            (sm.isWearNotifyWatchEnabled() ? getString(ResourceIds.StringRes.state_on)
                                    : getString(ResourceIds.StringRes.state_off)),
                            getString(ResourceIds.StringRes.vibrate_setting_item),
                            (sm.isWearVibrateWatchEnabled() ? activity
                                    .getResources()
                                    .getColor(ResourceIds.ColorRes.text_safe)
                                    & 0xFFFFFF
                                    : activity
                                            .getResources()
                                            .getColor(ResourceIds.ColorRes.text_reminder)
                                            & 0xFFFFFF),
                            (sm.isWearVibrateWatchEnabled() ? getString(ResourceIds.StringRes.state_on)
                                    : getString(ResourceIds.StringRes.state_off))));
                }
            } else {
                // A disconnected watch marks the entry disabled and shows the disconnected text in
                // the reminder color, followed by optional time and location lines.
                updateFeature(false);
                builder.append(String.format("<font color=\"#%06X\">%s</font>",
                        activity.getResources()
                                .getColor(ResourceIds.ColorRes.text_reminder)
                                & 0xFFFFFF,
                        getString(ResourceIds.StringRes.state_disconnected)));

                // formatLastConnected() returns null when no disconnect time is stored, and
                // getDeviceName() returns null when no location is stored; each missing value
                // leaves its line out.
                String date = formatLastConnected( );
                String loc = getDeviceName( );

                if(date != null) {
                    builder.append(String.format("<br/>"
                            + "<br/>"
                            + "%s%s" + "</font>",
                            getString(ResourceIds.StringRes.last_connected), date));
                }

                if(loc != null) {
                    builder.append(String.format("<br/>"+"%s", loc));
                }

            }

             // Removes any drawable on any side of the summary before the new HTML text is set.
             summaryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
             setSummary(Html.fromHtml(builder.toString()));
         }
     }

    /**
     * Returns true and does nothing else.
     */
    @Override
    public boolean onPrimaryAction() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // These three receivers are registered here and removed again in onStop().
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectivityReceiver, new IntentFilter("com.zenrivio.wear.Connectivity_Changed"));
        // Battery broadcasts update batteryLife before rebuilding; the connectivity and location
        // broadcasts rebuild directly.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(batteryReceiver, new IntentFilter("com.zenrivio.wear.Battery.Life"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationReceiver, new IntentFilter("com.zenrivio.wear.loc.resolved"));
    }

    @Override
    public void onStop() {
        // An IllegalArgumentException from any of these calls skips the remaining unregistrations.
        // It is swallowed, so super.onStop() still runs.
        try{
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectivityReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(batteryReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationReceiver);
        }catch(IllegalArgumentException e) {

        }
        super.onStop();
    }

    /**
     * Turns the stored disconnect time, in epoch milliseconds, into "today at" text, "yesterday
     * at" text or a full date. A stored 0 means no time was recorded and yields null.
     */
    public String formatLastConnected( ) {
        long disconnectTime = StateManager.getInstance(getActivity()).getIotDisconnectTime();

        if ( disconnectTime == 0 ) {
            return null;
        }

        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();

        // Finds yesterday by stepping the calendar back one day, so on January 1 it falls in the
        // previous year; comparing the year together with DAY_OF_YEAR keeps that case right.
        yesterday.add(Calendar.DATE, -1);

        Date discon = new Date( disconnectTime );
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(discon);

        // 12-hour time with the AM/PM marker appended with no space, in the root locale and the
        // default time zone; for example 14:05:09 formats as 02:05:09PM.
        SimpleDateFormat sdfTimeFormat = new SimpleDateFormat("hh:mm:ssa", Locale.ROOT);

        String formatted = null;

        if (calDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) && calDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            // if it was today.
            formatted = getString(ResourceIds.StringRes.today_at) + sdfTimeFormat.format( discon );
        } else if (calDate.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && calDate.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            // if it was yesterday.
            formatted = getString(ResourceIds.StringRes.yesterday_at) + sdfTimeFormat.format( discon );
        } else {
            // if it was earlier.
            SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy hh:mm:ssa", Locale.ROOT);
            // Older times get month/day/year in front of the same 12-hour time, with no "today" or
            // "yesterday" prefix.
            String dateFormatted = fmt.format(discon);
            formatted = dateFormatted;
        }

        return formatted;
    }
}
