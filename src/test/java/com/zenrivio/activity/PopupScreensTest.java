package com.zenrivio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.datareport.DataMonetizationSettings;
import com.zenrivio.datareport.DataReportChecker;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopupScreensTest {

    private static <T extends Activity> T start(Class<T> cls, String action, Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        T activity = Robolectric.buildActivity(cls, new Intent(action).setPackage(app.getPackageName())
                .putExtras(extras)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void consentDialogRecordsTheAcceptanceAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        DataMonetizationSettings.setBoolean(app, "feature_switch", true);
        ConsentDialogActivity consent = start(ConsentDialogActivity.class, "mcafee.intent.action.consent_dialog", new Intent());
        assertEquals(consent.getString(R.string.consent_content_desc), text(consent, R.id.monetization_consent_content));
        consent.findViewById(R.id.monetization_consent_allow).performClick();
        assertTrue(DataReportChecker.isConsentAccepted(app));
        assertEquals("trigger_mainscreen", DataReportChecker.getConsentCohort(app));
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        assertTrue(consent.isFinishing());
    }

    @Test
    public void storageAfterTaskPopupShowsItsResultWithoutTheProductNameAndCloses() {
        Intent extras = new Intent().putExtra("ad_placement_id", "after_task")
                .putExtra("title_after_task", "Storage cleaned").putExtra("summary_after_task", "120 MB freed");
        WidgetAfterTaskActivity popup = start(StorageCleanAfterTaskActivity.class,
                "mcafee.intent.ui.storage_clean_after_task_widget", extras);
        assertEquals("Storage cleaned", text(popup, R.id.title_after_task));
        assertEquals("120 MB freed", text(popup, R.id.msg_after_task));
        assertEquals(View.GONE, popup.findViewById(R.id.after_task_product_name).getVisibility());
        popup.findViewById(R.id.icon_close).performClick();
        assertTrue(popup.isFinishing());
    }
}
