package com.zenrivio.datareport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataReportCheckerTest {

    @Test
    public void dataIsReportedOnlyWithTheFeatureOnAndTheConsentGiven() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        final List<String> changed = new ArrayList<>();
        ((EditableStorage) new StorageManagerDelegate(app).getStorage("datam.cfg")).addListener(
                (storage, key) -> changed.add(key));

        assertFalse(DataReportChecker.isEnabled(app));
        assertFalse(DataReportChecker.canShowConsent(app));

        DataMonetizationSettings.setBoolean(app, "feature_switch", true);
        assertTrue(DataReportChecker.isEligible(app));
        assertTrue(DataReportChecker.canShowConsent(app));
        assertFalse(DataReportChecker.shouldShowConsent(app));
        DataMonetizationSettings.setBoolean(app, "consent_mainscreen", true);
        assertTrue(DataReportChecker.shouldShowConsent(app));
        assertFalse(DataReportChecker.isEnabled(app));
        assertEquals("", DataReportChecker.getConsentCohort(app));

        DataMonetizationSettings.putValue(app, "acceptance_trigger", "trigger_mainscreen");
        DataMonetizationSettings.putValue(app, "monetization_acc_status", 2);
        assertTrue(DataReportChecker.isEnabled(app));
        assertFalse(DataReportChecker.shouldShowConsent(app));
        assertEquals("trigger_mainscreen", DataReportChecker.getConsentCohort(app));
        assertTrue(changed.contains("monetization_acc_status"));

        DataMonetizationSettings.setBoolean(app, "feature_switch", false);
        assertFalse(DataReportChecker.isEnabled(app));
    }
}
