package com.zenrivio.ap.data;

import com.zenrivio.ap.fragments.AppListTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the apps whose name or package holds the typed text, whatever its case.
 */
public final class AppDataFilter {
    /** Hears of a filter run, as of any task of the list. */
    public interface Listener extends AppListTask.Listener {
    }

    private AppDataFilter() {
    }

    public static List<AppData> filter(List<AppData> apps, String text) {
        String t = (text == null) ? "" : text.trim().toLowerCase(Locale.ROOT);
        List<AppData> kept = new ArrayList<AppData>();
        for (AppData app : apps) {
            if (t.isEmpty() || app.pkgName.toLowerCase(Locale.ROOT).contains(t)
                    || (app.appName != null && app.appName.toLowerCase(Locale.ROOT).contains(t))) {
                kept.add(app);
            }
        }
        return kept;
    }
}
