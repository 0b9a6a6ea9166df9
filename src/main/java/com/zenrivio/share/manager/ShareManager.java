package com.zenrivio.share.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the events that lead to a share prompt. Each key has a threshold; once the key's count
 * reaches it, the key triggers, and the prompt may be shown.
 */
public final class ShareManager {
    private static ShareManager instance;
    private final SharedPreferences prefs;

    private ShareManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("share_manager", Context.MODE_PRIVATE);
    }

    public static synchronized ShareManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShareManager(context);
        }
        return instance;
    }

    public void setThreshold(String key, int threshold) {
        prefs.edit().putInt(key + ".threshold", threshold).apply();
    }

    public void increaseCount(String key, long count) {
        prefs.edit().putLong(key + ".count", prefs.getLong(key + ".count", 0) + count).apply();
    }

    /** The key has a threshold and its count reached it. */
    public boolean isTrigger(String key) {
        int threshold = prefs.getInt(key + ".threshold", 0);
        return threshold > 0 && prefs.getLong(key + ".count", 0) >= threshold;
    }

    /**
     * Counts more events of the key. Returns the key when they reach its threshold, otherwise null.
     * The trigger holds until the share it leads to ends it (endTrigger).
     */
    public static String getShareTrigger(Context context, String key, long count) {
        ShareManager manager = getInstance(context);
        manager.increaseCount(key, count);
        return manager.isTrigger(key) ? key : null;
    }

    /** The share the key's trigger led to was shown: counting starts again. */
    public void endTrigger(String key) {
        prefs.edit().remove(key + ".count").apply();
    }

    public static boolean shouldShare(String trigger) {
        return trigger != null;
    }

    public static void showShare(Context context, String title, String summary, String tip, String content,
            String subject, String body, String trigger) {
        ShareDialogHelper.showShareDialog(context, title, summary, tip, content, subject, body, trigger,
                null, null, null, null);
    }
}
