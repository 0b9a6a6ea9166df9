package com.zenrivio.riskrating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.zenrivio.android.collect.TaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The risk banner's level: the highest rating among the monitored objects.
 */
@RunWith(RobolectricTestRunner.class)
public class RiskRatingManagerTest {
    @Test
    public void levelFollowsTheHighestRating() {
        RiskRatingManager m = RiskRatingManager.getInstance(RuntimeEnvironment.getApplication());
        final List<RiskLevel> seen = new ArrayList<RiskLevel>();
        m.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                seen.add(((RiskRatingManager) o).getLevel());
            }
        });
        m.addUri("vsm://threats");
        m.addUri("wifi://current");
        m.rateUri("unknown://x", RiskLevel.High);
        assertEquals(RiskLevel.Safe, m.getLevel());

        m.rateUri("vsm://threats", RiskLevel.High);
        assertFalse(m.isAllRated());
        m.rateUri("wifi://current", RiskLevel.Reminding);
        assertTrue(m.isAllRated());
        assertEquals(RiskLevel.High, m.getLevel());

        m.rateUri("vsm://threats", RiskLevel.Safe);
        assertEquals(RiskLevel.Reminding, m.getLevel());
        m.removeUri("wifi://current");
        assertEquals(RiskLevel.Safe, m.getLevel());
        shadowOf(TaskExecutor.getHandler().getLooper()).idle();
        assertEquals(RiskLevel.Safe, seen.get(seen.size() - 1));
    }
}
