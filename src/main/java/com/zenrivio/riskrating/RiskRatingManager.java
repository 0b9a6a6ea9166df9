/*
 * Process-wide aggregator of risk levels reported per URI, observed by UI components. Callers
 * register each URI with addUri, rate it with rateUri and drop it with removeUri; under the
 * instance lock the manager tracks whether every registered URI has been rated and the
 * highest-ordinal level among the ratings. A change to either value marks the Observable changed
 * and posts one notifier to the TaskExecutor handler, so observers run on that handler's thread
 * rather than the caller's.
 */
package com.zenrivio.riskrating;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class RiskRatingManager extends Observable {
    private static final String TAG = "RiskRatingManager";
    final private Context appContext;
    final private Handler handler;
    private static RiskRatingManager instance = null;
    private RiskLevel currentLevel = RiskLevel.Safe;
    private boolean allRated = false;
    /**
     * ratings holds only URIs rated at least once, while ratedUris holds every registered URI with
     * whether it has been rated.
     */
    final private HashMap<String, RiskLevel> ratings = new HashMap<>();
    final private HashMap<String, Boolean> ratedUris = new HashMap<>();
    /**
     * notifyObservers clears the changed flag, which lets the next notifyChanged post again.
     */
    private final Runnable notifier = new Runnable() {
        @Override
        public void run() {
            notifyObservers();
        }
    };

    private RiskRatingManager(Context ctx) {
        appContext = ctx.getApplicationContext();
        handler = TaskExecutor.getHandler();
    }

    public static synchronized RiskRatingManager getInstance(Context context) {
        if (instance == null) {
            instance = new RiskRatingManager(context);
        }
        return instance;
    }

    /**
     * changed holds the previous value; with no registered URIs the result is true.
     */
    private void updateAllRated() {
        boolean changed = allRated;
        allRated = true;
        for (Boolean v : ratedUris.values()) {
            if (!v.booleanValue()) {
                allRated = false;
                break;
            }
        }

        if (changed != allRated) {
            notifyChanged();
        }
    }

    /**
     * Rebuilds from scratch, starting at Safe and keeping any rating with a higher ordinal; with
     * no ratings the result is Safe.
     */
    private void recomputeLevel() {
        RiskLevel old = currentLevel;
        currentLevel = RiskLevel.Safe;
        for (Map.Entry<String, RiskLevel> entry : ratings.entrySet()) {
            if (entry.getValue().ordinal() > currentLevel.ordinal()) {
                currentLevel = entry.getValue();
            }
        }

        if (old != currentLevel) {
            notifyChanged();
        }
    }

    private void notifyChanged() {
        // Only the first change before the notifier runs posts it, so a burst of changes yields
        // one notification.
        if (!hasChanged()) {
            setChanged();
            handler.post(notifier);
        }
    }

    /**
     * The monitored would call this one first for every uris it would take care.
     *
     * @param uri the uri of the monitored object.
     */
    public void addUri(String uri) {
        synchronized (this) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "add a uri " + uri);
            }
            // Adding a known URI again resets it to unrated but keeps its earlier entry in
            // ratings.
            ratedUris.put(uri, false);

            updateAllRated();
        }
    }

    public void rateUri(String uri, RiskLevel level) {
        synchronized (this) {
            // Ratings for unregistered URIs are dropped, with only a debug log.
            if (!ratedUris.containsKey(uri)) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "please call add before rate this uri:" + uri);
                }
                return;
            }
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "set a uri " + uri + " as rated");
            }
            ratedUris.put(uri, true);

            updateAllRated();

            RiskLevel old = ratings.put(uri, level);
            // Raising this URI above the current maximum sets the maximum without a scan. When its
            // level drops from exactly the maximum, another URI may now be highest, so a full
            // recompute runs; e.g. ordinals {a:2, b:1} with current 2, rating a at 0 recomputes to
            // 1.
            if ((old == null || old.ordinal() < level.ordinal())
                    && level.ordinal() > currentLevel.ordinal()) {
                currentLevel = level;
                notifyChanged();
            } else if (old != null && old.ordinal() > level.ordinal()) {
                if (old.ordinal() == currentLevel.ordinal()) {
                    recomputeLevel();
                }
            }
        }
    }

    public boolean isAllRated() {
        synchronized (this) {
            return allRated;
        }
    }

    public RiskLevel getLevel() {
        synchronized (this) {
            return currentLevel;
        }
    }

    public void removeUri(String uri) {
        synchronized (this) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "remove a uri " + uri);
            }
            ratedUris.remove(uri);

            updateAllRated();

            RiskLevel old = ratings.remove(uri);
            // The maximum can change only if the removed URI matched it; a URI with no rating also
            // triggers a recompute, which notifies only when the level actually changes.
            if (old == null || old.ordinal() == currentLevel.ordinal()) {
                recomputeLevel();
            }
        }
    }
}
