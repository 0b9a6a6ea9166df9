package com.ixsarix.activities;

import android.content.Context;

import com.ixsarix.dataStorage.WSFeatureConfig;
import com.zenrivio.wsstorage.ConfigManager;

/** A row of a feature menu: its id, icon (another while the feature is off), label and anti-theft feature. */
public class ComponentMenuItem {
    public final int id;
    public final int iconResId;
    public final int disabledIconResId;
    private final WSFeatureConfig feature;
    private final CharSequence label;

    /** subLabelResId: the row's second line, -1 for none. */
    public ComponentMenuItem(Context context, WSFeatureConfig feature, int id, int iconResId, int disabledIconResId,
            int labelResId, int subLabelResId) {
        this.feature = feature;
        this.id = id;
        this.iconResId = iconResId;
        this.disabledIconResId = disabledIconResId;
        this.label = context.getText(labelResId);
    }

    public CharSequence getLabel() {
        return label;
    }

    /** The licence has the feature and the device meets its conditions. */
    public boolean isEnabled(Context context) {
        return feature.isEnabled(context);
    }

    /** The feature comes only with a paid licence: a free one lacks it. */
    public boolean isPremium(Context context) {
        return !feature.isEnabledIn(ConfigManager.getInstance(context).getSlotFeatureMask(ConfigManager.LICENSE_FREE));
    }

    /** The device meets the feature's conditions (an item is listed only then). */
    boolean isAvailable(Context context) {
        return feature.isAvailable(context);
    }
}
