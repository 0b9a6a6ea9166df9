/*
 * Shows a dialog where the user sets a monthly data limit, the day the monthly cycle starts and
 * the usage percentage that triggers a notification, reading and writing each value through
 * DataStorage. The constructor fills the shared unit and threshold label arrays. show then
 * inflates the layout, binds each group of views to its stored value, and creates and shows the
 * dialog. Pressing the center button saves all three values, sends reports through the report
 * manager and closes the dialog, and a screen report is sent each time the dialog appears.
 */
package com.zenrivio.data.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.AppDialog;
import com.zenrivio.data.storage.DataStorage;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.widget.Button;
import com.zenrivio.widget.EditText;

public class DataSettingsDialog {
    private Context context = null;
    private EditText limitEditor = null;
    private Spinner unitSpinner = null;
    private Spinner daySpinner = null;
    private Spinner thresholdSpinner = null;
    private Dialog dialog = null;

    /**
     * Codes passed to sendReport to pick which report to build; they are constant expressions, so
     * they can serve as switch case labels.
     */
    private final int reportScreenCode = 1;
    private final int reportSetCode = 2;
    private final int reportChangeCode = 3;

    /**
     * Static, so each new dialog replaces the labels seen by every instance; the bind methods read
     * them, so the constructor must run before show.
     */
    private static String[] unitLabels;
    /**
     * Spinner position i stands for start day i + 1, so position 0 is day 1 and position 30 is day
     * 31.
     */
    private final static String[] dayOptions =  new String[] {
        "1", "2", "3", "4", "5", "6", "7", "8",
        "9", "10", "11", "12", "13", "14", "15",
        "16", "17", "18", "19", "20", "21", "22",
        "23", "24", "25", "26", "27", "28", "29", "30",
        "31"
    };

    /**
     * Positions 0 to 3 map to stored thresholds 70, 80, 90 and 0, where 0 is the last entry,
     * meaning never; bindThresholdViews and saveThreshold both rely on this order.
     */
    private static String[] thresholdOptions = null;

    public DataSettingsDialog(Context context) {
        this.context = context;
        unitLabels = new String[] {
            this.context.getString(ResourceIds.StringRes.dm_unit_MB),
            this.context.getString(ResourceIds.StringRes.dm_unit_GB) };

        thresholdOptions = new String[] {
                "70%",
                "80%",
                "90%",
                this.context.getString(ResourceIds.StringRes.dm_settings_never)
        };
    }

    /**
     * Converts the typed number to bytes using the unit spinner, index 1 for GB and otherwise MB,
     * and stores it only when it is positive and differs from the stored value. For example 5 in
     * GB gives 5 * 1024^3 = 5368709120 bytes, and 500 in MB gives 524288000.
     */
    private void saveLimit() {
        long limit = DataStorage.getLong(context, "monthly_bandwidth", -1);
        long newLimit = -1;
        try {
            // Empty or non-numeric text leaves newLimit at -1, which stays negative after scaling,
            // so the stored limit is kept and clearing the field cannot remove a limit.
            newLimit = Long.valueOf(limitEditor.getText().toString());
        } catch (NumberFormatException e) {

        }

        if (unitSpinner.getSelectedItemPosition() == 1) {
            newLimit = newLimit * 1024 * 1024 * 1024;
        } else {
            newLimit = newLimit * 1024 * 1024;
        }

        if (limit != newLimit && newLimit > 0) {
            DataStorage.putLong(context, "monthly_bandwidth", newLimit);
        }
    }

    @SuppressWarnings("incomplete-switch")
    private void sendReport(int code) {
        // A new manager is made on each call from the application context; when it reports itself
        // unavailable, no report is built or sent.
        ReportManager2 reportManager = new ReportManagerDelegate(this.context.getApplicationContext());
        if (reportManager.isAvailable2()) {
            switch (code) {
                case reportScreenCode:
                    Report report = ReportBuilder.create("screen");
                    report.putField("screen","Performance - Data - Set Limit");
                    report.putField("feature","Performance");
                    report.putField("userInitiated","true");
                    reportManager.report2(report);
                    Log2.debug("REPORT", "reportScreenSetLimit");
                    break;
                case reportSetCode:
                    // The threshold is read back from storage, so when called from the done button
                    // the label carries the value saveThreshold has just written.
                    int threshHold = DataStorage.getInt(this.context, "notify_threshold", 0);
                    report = ReportBuilder.create("event");
                    report.putField("event", "performance_data_set_limit");
                    report.putField("category", "Data");
                    report.putField("action","Data Limit Set");
                    report.putField("feature","Performance");
                    report.putField("screen","Performance - Data - Set Limit");
                    report.putField("interactive",String.valueOf(true));
                    report.putField("userInitiated",String.valueOf(true));
                    report.putField("desired",String.valueOf(true));
                    report.putField("label",String.valueOf(threshHold));
                    reportManager.report2(report);
                    if (Log2.isLoggable("DmSettingsAlertDetails", Log.DEBUG)) {
                        Log2.debug("DmSettingsAlertDetails", "[Set] Level: " + threshHold);
                    }
                    break;
                case reportChangeCode:
                    // Same fields as the set event except desired, under its own event name; the
                    // done button sends it only when the threshold changed.
                    threshHold = DataStorage.getInt(this.context, "notify_threshold", 0);
                    report = ReportBuilder.create("event");
                    report.putField("event", "performance_data_change_limit");
                    report.putField("category", "Data");
                    report.putField("action","Data Limit Changed");
                    report.putField("feature","Performance");
                    report.putField("screen","Performance - Data - Set Limit");
                    report.putField("interactive",String.valueOf(true));
                    report.putField("userInitiated",String.valueOf(true));
                    report.putField("label",String.valueOf(threshHold));
                    reportManager.report2(report);
                    if (Log2.isLoggable("DmSettingsAlertDetails", Log.DEBUG)) {
                        Log2.debug("DmSettingsAlertDetails", "[Changed] Level: " + threshHold);
                    }
                    break;
            }
        }
    }

    private void bindLimitViews(View view) {
        limitEditor = (EditText) view.findViewById(ResourceIds.IdRes.editorLimitation);
        unitSpinner = (Spinner) view.findViewById(ResourceIds.IdRes.settings_unit);
        ArrayAdapter<String> adapter = new StringArrayAdapter<String>(context, unitLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(adapter);

        // -1 means no limit is set, and the field is then left empty. Values above 1024 MB that
        // are a whole number of GB are shown in GB, and other values in MB.
        long limit = DataStorage.getLong(context, "monthly_bandwidth", -1);
        int unit = 0;
        if (limit == -1) {
            limitEditor.setText("");
        } else {
            // Bytes become whole MB, truncating; 2048 MB then shows as 2 in GB, while exactly 1024
            // MB stays 1024 in MB because the test is strictly greater than 1024.
            limit = limit / 1024 / 1024;
            if (limit > 1024 && limit % 1024 == 0) {
                unit = 1;
                long value = limit / 1024;
                limitEditor.setText(String.valueOf(value));
                limitEditor.setSelection(limitEditor.getText().length());
            } else {
                limitEditor.setText(String.valueOf(limit));
                limitEditor.setSelection(limitEditor.getText().length());
            }
        }

        // Index 0 is MB and 1 is GB, matching unitLabels and the scaling in saveLimit.
        unitSpinner.setSelection(unit);
    }

    private void saveStartDay() {
        int day = DataStorage.getInt(context, "start_day", 1);
        // Positions 0 to 30 become days 1 to 31; with nothing selected the position is -1, giving
        // day 0, which the range check rejects.
        int newDay = daySpinner.getSelectedItemPosition() + 1;
        if (day != newDay && (newDay >= 1 && newDay <= 31)) {
            DataStorage.putInt(context, "start_day", newDay);
        }
    }

    private void bindDayViews(View view) {
        daySpinner = (Spinner) view.findViewById(ResourceIds.IdRes.settings_day);
        int day = DataStorage.getInt(context, "start_day", 1);
        ArrayAdapter<String> adapter = new StringArrayAdapter<String>(context, dayOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setAdapter(adapter);
        // saveStartDay only stores 1 to 31 and the default is 1, so day - 1 falls in the adapter's
        // 0 to 30 range.
        daySpinner.setSelection(day-1);
    }

    private void bindThresholdViews(View view) {
        thresholdSpinner = (Spinner) view.findViewById(ResourceIds.IdRes.settings_thresHold);
        ArrayAdapter<String> adapter = new StringArrayAdapter<String>(context, thresholdOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        int threshHold = DataStorage.getInt(context, "notify_threshold", 0);

        thresholdSpinner.setAdapter(adapter);
        // A missing value reads as 0 and selects Never; any stored value other than 70, 80, 90 or
        // 0 keeps position 0 and shows as 70%.
        int threshHoldposition = 0;
        if(threshHold == 70) {
            threshHoldposition = 0;
        } else if(threshHold == 80) {
            threshHoldposition = 1;
        } else if(threshHold == 90) {
            threshHoldposition = 2;
        } else if(threshHold == 0) {
            threshHoldposition = 3;
        }
        thresholdSpinner.setSelection(threshHoldposition);

    }

    /**
     * Maps the spinner position back to a threshold, the inverse of bindThresholdViews, writes it
     * only when it differs from storage, and returns whether it wrote. A position outside 0 to 3
     * maps to 0, the same as Never.
     */
    private boolean saveThreshold() {
        boolean isSelectedChanged = false;

        int threshHold = DataStorage.getInt(context, "notify_threshold", 0);
        int position = thresholdSpinner.getSelectedItemPosition();
        int threshHoldExpectedValue = 0;
        if(position == 0) {
            threshHoldExpectedValue = 70;
        } else if(position == 1) {
            threshHoldExpectedValue = 80;
        } else if(position == 2) {
            threshHoldExpectedValue = 90;
        } else if(position == 3) {
            threshHoldExpectedValue = 0;
        }

        if(threshHoldExpectedValue != threshHold) {
            isSelectedChanged = true;
            DataStorage.putInt(context, "notify_threshold", threshHoldExpectedValue);
        }

        return isSelectedChanged;
    }

    private void bindCenterButton(View view) {
        Button btnDone = (Button) view.findViewById(ResourceIds.IdRes.centerBtn);
        // If the layout has no such view, no listener is set.
        if (null != btnDone) {
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves run before the reports so both events read the newly stored threshold;
                    // the set event is sent on every press, the change event only when
                    // saveThreshold wrote a new value.
                    saveLimit();
                    saveStartDay();
                    boolean isChanged = saveThreshold();
                    sendReport(reportSetCode);
                    if(isChanged) {
                        sendReport(reportChangeCode);
                    }

                    // dialog is assigned in show after this listener is bound, and a click can
                    // only arrive once the dialog is shown, so the field is set by then.
                    dialog.cancel();
                }
            });
        }
    }

    public void show(Activity activity) {
        AppDialog.DialogBuilder builder = new AppDialog.DialogBuilder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(ResourceIds.LayoutRes.dm_settings_alert_details, null);
        builder.setView(view);

        bindLimitViews(view);
        bindDayViews(view);
        bindThresholdViews(view);
        bindCenterButton(view);

        dialog = builder.create();
        // The screen report is tied to showing, so it goes out each time this dialog appears.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                sendReport(reportScreenCode);
            }
        });
        dialog.show();
    }
}
