package com.zenrivio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenrivio.data.db.UsageDatabase;
import com.zenrivio.data.manager.DataUsageManager;
import com.zenrivio.data.sdk.AppUtils;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataUsageCycleTest {
    @Test
    public void totalCountsOnlyTheBillingCycleAndAddsUpEachDay() {
        Context context = RuntimeEnvironment.getApplication();
        UsageDatabase db = new UsageDatabase(context);
        SQLiteDatabase sql = db.open();
        db.writeEntry(sql, "2026-02-28", "Total", 5, 5, 0, 0);
        db.writeEntry(sql, "2026-03-01", "Total", 100, 200, 0, 0);
        db.writeEntry(sql, "2026-03-01", "Total", 1, 2, 0, 0);
        db.writeEntry(sql, "2026-03-31", "com.app", 7, 0, 0, 0);
        db.writeEntry(sql, "2026-04-01", "Total", 50, 50, 0, 0);
        assertEquals(303, DataUsageManager.getInstance(context).getUsage("Total", "2026-03-01", "2026-04-01").totalUsage);
        assertEquals(7, DataUsageManager.getInstance(context).getUsage("com.app", "2026-03-01", "2026-04-01").totalUsage);
    }

    @Test
    public void usageIsNotTrackedWhereTheDataFeatureIsOff() {
        // The data usage feature holds only below Android 7 (its device condition), so here it stays off.
        assertFalse(AppUtils.isTrackingAllowed(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void cycleStartsOnTheLastStartDayNotAfterToday() {
        Calendar c = Calendar.getInstance(Locale.US);
        int today = c.get(Calendar.DAY_OF_MONTH);
        String thisMonth = AppUtils.normalizeDate(AppUtils.getCycleStart(today));
        assertEquals(String.format(Locale.US, "%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, today), thisMonth);
        // A start day after today falls in the month before, clamped to that month's length.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        String expected = String.format(Locale.US, "%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                Math.min(31, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        if (today < 31) {
            assertEquals(expected, AppUtils.normalizeDate(AppUtils.getCycleStart(31)));
        }
    }
}
