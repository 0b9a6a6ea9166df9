package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.batteryadvisor.storage.BaConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The auto-extend rules: "optimizeSave" applies the saving mode when the battery falls to the
 * auto-extend threshold, "restoreSave" gives the settings back when it rises above it. Their
 * thresholds are kept in the rules storage.
 */
public class ActionManager {
    static final String RULES_STORAGE = "com.zenrivio.batteryadvisor.rules";
    private static ActionManager instance;
    private final Context context;
    private final SharedPreferences rules;
    private final List<ActionEntry> entries = new ArrayList<ActionEntry>();

    private ActionManager(Context context) {
        this.context = context.getApplicationContext();
        rules = context.getSharedPreferences(RULES_STORAGE, Context.MODE_PRIVATE);
        int threshold = BaConfig.getAutoExtendThreshold(context);
        entries.add(load("optimizeSave", 0, threshold));
        entries.add(load("restoreSave", threshold, 100));
    }

    private ActionEntry load(String name, int first, int second) {
        return new ActionEntry(name, "auto", new ThresholdAction(rules.getInt(name + ".first", first),
                rules.getInt(name + ".second", second)));
    }

    public static synchronized ActionManager getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ActionManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized Collection<ActionEntry> getEntries(String category) {
        List<ActionEntry> list = new ArrayList<ActionEntry>();
        for (ActionEntry e : entries) {
            if (e.getCategory().equals(category)) {
                list.add(e);
            }
        }
        return list;
    }

    public synchronized void updateEntry(ActionEntry entry) {
        if (entry.getAction() instanceof ThresholdAction) {
            ThresholdAction ta = (ThresholdAction) entry.getAction();
            rules.edit().putInt(entry.getName() + ".first", ta.getFirstThreshold())
                    .putInt(entry.getName() + ".second", ta.getSecondThreshold()).apply();
        }
    }
}
