package com.ixsarix.activities;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

import java.util.ArrayList;
import java.util.List;

/** The rows of a feature menu, in the order they were added; a row is found by its id. */
public class FeatureMenu {
    private final List<ComponentMenuItem> items = new ArrayList<ComponentMenuItem>();

    public FeatureMenu(ConfigManager configManager) {
    }

    public void addItem(ComponentMenuItem item) {
        items.add(item);
    }

    public ComponentMenuItem getItem(int id) {
        for (ComponentMenuItem item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /** The ids of the rows the device can show. */
    public int[] getItemIds(Context context) {
        List<Integer> ids = new ArrayList<Integer>();
        for (ComponentMenuItem item : items) {
            if (item.isAvailable(context)) {
                ids.add(item.id);
            }
        }
        int[] ret = new int[ids.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ids.get(i);
        }
        return ret;
    }
}
