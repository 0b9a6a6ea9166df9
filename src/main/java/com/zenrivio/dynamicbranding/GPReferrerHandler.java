package com.zenrivio.dynamicbranding;

import android.content.Context;

import com.ixsarix.utils.EulaTracker;

/**
 * The install referrer's hand-off: a referrer whose campaign says the EULA is accepted accepts
 * it as the app's own acceptance does (the caller has set the policy's flag): the "eula" file
 * records it too, and the EULA task is scheduled to report it.
 */
public final class GPReferrerHandler {

    private GPReferrerHandler() {
    }

    public static void onEulaAccepted(Context context) {
        context.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).apply();
        new EulaTracker(context).scheduleEulaTask();
    }
}
