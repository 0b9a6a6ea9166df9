package com.zenrivio.data.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenrivio.data.storage.DataStorage;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DataSettingsDialogTest {
    @Test
    public void doneSavesLimitCycleDayAndAlertPercent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DataSettingsDialog(activity).show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editorLimitation)).setText("2");
        ((Spinner) dialog.findViewById(R.id.settings_unit)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.settings_day)).setSelection(14);
        ((Spinner) dialog.findViewById(R.id.settings_thresHold)).setSelection(1);
        dialog.findViewById(R.id.centerBtn).performClick();

        assertEquals(2L * 1024 * 1024 * 1024, DataStorage.getLong(activity, "monthly_bandwidth", -1));
        assertEquals(15, DataStorage.getInt(activity, "start_day", 1));
        assertEquals(80, DataStorage.getInt(activity, "notify_threshold", 0));

        // Reopened, the dialog shows the stored values; "Never" stores 0.
        new DataSettingsDialog(activity).show(activity);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("2", ((EditText) dialog.findViewById(R.id.editorLimitation)).getText().toString());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.settings_thresHold)).getSelectedItemPosition());
        ((Spinner) dialog.findViewById(R.id.settings_thresHold)).setSelection(3);
        dialog.findViewById(R.id.centerBtn).performClick();
        assertEquals(0, DataStorage.getInt(activity, "notify_threshold", -1));
    }

    @Test
    public void doneWithoutEditingKeepsALimitThatIsNotAWholeNumberOfGb() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataStorage.putLong(activity, "monthly_bandwidth", 1536L * 1024 * 1024);
        new DataSettingsDialog(activity).show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.centerBtn).performClick();

        assertEquals(1536L * 1024 * 1024, DataStorage.getLong(activity, "monthly_bandwidth", -1));
    }
}
