/*
 * Maps share triggers to share URIs and to rows of string resource ids, and decides when a pending
 * share action should run. SHARE_URIS, TRIGGERS and the first five rows of SHARE_TEXTS are
 * parallel by index, so getTriggerIndex() yields an index that can be passed to getShareTexts().
 * handleLastShareUri2() combines the current status, a stored value, isShareUri2() and
 * hasTrigger2() before posting work to the UI thread.
 */
package com.zenrivio.assistant.share;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.res.R;
import com.zenrivio.share.manager.ShareManager;

public class ShareSessionUtils {

    /**
     * Index i here must match TRIGGERS[i] and SHARE_TEXTS[i]; reordering one array without the
     * others pairs the wrong texts.
     */
    public static final String SHARE_URIS[] = {"vsm_share", "ap_share", "widget_memory_share",
            "widget_bo_extend_share", "widget_scan_share"};
    public static final String TRIGGERS[] = {"threat", "notable_app", "memory_usage",
            "battery_optimize", "widget_scan"};

    /**
     * Six rows of seven ids each; row 5 is the fallback that getTriggerIndex() returns when
     * nothing matches, and rows 4 and 5 hold the same ids.
     */
    private static final int SHARE_TEXTS[][] = {
            // For vsm share
            {
                    R.string.assistant_share_title_vsm, R.string.assistant_share_summary_vsm,
                    R.string.assistant_share_tips, R.string.assistant_share_content_vsm,
                    R.string.assistant_share_tip_for_popup, R.string.assistant_share_vsm_sl,
                    R.string.assistant_share_vsm_body,
            },
            // For notable apps share
            {
                    R.string.assistant_share_title_notable_apps,
                    R.string.assistant_share_summary_notable_apps, R.string.assistant_share_tips,
                    R.string.assistant_share_content_notable_apps,
                    R.string.assistant_share_tip_for_popup, R.string.assistant_share_notable_apps_sl,
                    R.string.assistant_share_notable_apps_body,
            },
            // For memory share
            {
                    R.string.assistant_share_title_optimize, R.string.assistant_share_summary_optimize,
                    R.string.assistant_share_tips, R.string.assistant_share_content_optimize,
                    R.string.assistant_share_tip_for_popup, R.string.assistant_share_optimize_sl,
                    R.string.assistant_share_optimize_body,
            },
            // For bo extend share
            {
                    R.string.assistant_share_title_battery, R.string.assistant_share_summary_battery,
                    R.string.assistant_share_tips, R.string.assistant_share_content_battery,
                    R.string.assistant_share_tip_for_popup, R.string.assistant_share_battery_sl,
                    R.string.assistant_share_battery_body,
            },
            // For widget scan share
            {
                    R.string.share_dialog_title, R.string.share_dialog_summary,
                    R.string.assistant_share_tips, R.string.share_dialog_content,
                    R.string.assistant_share_tip_for_popup, R.string.general_share_sl,
                    R.string.general_share_body
            },
            // Default, when no trigger matches
            {
                    R.string.share_dialog_title, R.string.share_dialog_summary,
                    R.string.assistant_share_tips, R.string.share_dialog_content,
                    R.string.assistant_share_tip_for_popup, R.string.general_share_sl,
                    R.string.general_share_body
            }
    };

    public static int getTriggerIndex(Context context, String trigger) {
        // 5 is the default row; the loop bound of 5 equals the length of TRIGGERS and SHARE_URIS.
        int index = 5;
        ShareManager shareManager = ShareManager.getInstance(context);
        if (shareManager != null) {
            for (int i = 0; i < 5; i++) {
                // A trigger counts only if ShareManager also reports its paired URI as a trigger;
                // e.g. "memory_usage" returns 2 only when "widget_memory_share" is a trigger,
                // otherwise 5.
                if (TRIGGERS[i].equals(trigger)
                        && shareManager.isTrigger(SHARE_URIS[i])) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Handle last share uris.
     * 
     * @param context Context
     * @param runnable Runnable to handle the last share URIs
     */
    public static void handleLastShareUri2(Context context, Runnable runnable) {
        Log2.debug("ShareSessionUtils", "handleLastShareUri()");

        // if the current status is safe and the last safe uri is a share uri
        StatusManager.Status status = StatusManager.getInstance(context).getStatus();
        // All three conditions must hold: status is Safe, the stored last_safe_uri equals one of
        // the TRIGGERS names, and some share URI is a trigger.
        if (StatusManager.Status.Safe == status) {
            String lastSafeUri = AssistantStorage.getString(context, "last_safe_uri", AssistantStorage.DEFAULT_VALUE);
            if (ShareSessionUtils.isShareUri2(lastSafeUri)) {
                if (ShareSessionUtils.hasTrigger2(context)) {
                    // The runnable is posted rather than run, so it executes later on the UI
                    // thread and not inside this call.
                    UiThread.post(runnable);
                }
            }
        }
    }

    public static boolean hasTrigger2(Context context) {
        boolean isTrigger = false;
        ShareManager shareManager = ShareManager.getInstance(context);
        // A null ShareManager leaves the result false.
        if (shareManager != null) {
            for (String uri : SHARE_URIS) {
                // Stops at the first URI that is a trigger, so the result is true if any one of
                // them is.
                isTrigger = shareManager.isTrigger(uri);
                if (isTrigger) {
                    Log2.debug("ShareSessionUtils", "hasTrigger() found " + uri + " is trigger");
                    break;
                }
            }
            if (!isTrigger) {
                Log2.debug("ShareSessionUtils", "hasTrigger() found noting is trigger");
            }
        } else {
            Log2.debug("ShareSessionUtils", "hasTrigger() return false because shareManager isEnable() is false");
        }

        return isTrigger;
    }

    public static boolean isShareUri2(String str) {
        boolean isShareUri = false;
        // Null and empty strings give false; otherwise the match must be exact and case-sensitive.
        if (!TextUtils.isEmpty(str)) {
            for (String trigger : TRIGGERS) {
                if (trigger.equals(str)) {
                    isShareUri = true;
                }
            }
            String logInfo = "isShareUri() return true and uri is " + str;
            if (!isShareUri) {
                logInfo = "isShareUri() return false and uri is " + str;
            }
            Log2.debug("ShareSessionUtils", logInfo);
        } else {
            Log2.debug("ShareSessionUtils", "isShareUri() return false and uri is " + str);
        }

        return isShareUri;
    }

    public static int[] getShareTexts(int type) {
        // type must be 0 to 5, or an ArrayIndexOutOfBoundsException is thrown; the returned array
        // is the stored row itself, so changing it changes later results.
        return SHARE_TEXTS[type];
    }
}
