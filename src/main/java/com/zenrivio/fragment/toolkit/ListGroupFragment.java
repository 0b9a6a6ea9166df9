/*
 * Sets background positions on the group's visible items after onStart and after each visibility
 * change. Every visible item that is BackgroundAdjustable is first reset to 0. The first visible
 * item then gets 1 and the last gets 2, or 3 when only one item is visible. adjustItemBackground,
 * read from the layout in onInflate, turns this off. shouldDisplayTitle reports whether any item
 * is visible.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.fragment.FragmentWrapper;
import com.zenrivio.resources.ResourceIds;

/**
 * ListGroupFragment is similar to GroupFragment except it also supports adjusting the
 * backgrounds of its descendants.
 * <p/>
 * <strong>NOTE:</strong> the property "adjustItemBackground" must be set to <code>true</code> to enable this
 * feature.
 */
public class ListGroupFragment extends GroupFragment {
    /**
     * Automatically adjust items background.
     */
    protected boolean adjustItemBackground = true;

    /**
     * Updates its item backgrounds.
     */
    private void updateItemBackgrounds() {
        if (adjustItemBackground) {
            Object first = null;
            Object last = null;
            final int count = getItemCount();
            Object fragment = null;
            FragmentWrapper task = null;
            for (int i = 0; i < count; ++i) {
                task = getItem(i);
                // Hidden items are neither reset nor counted as first or last, so they keep
                // whatever position they had before.
                if (task.isHidden()) {
                    continue;
                }
                fragment = task.getFragment();
                if (first == null) {
                    first = fragment;
                }
                last = fragment;

                // clear
                if (fragment instanceof BackgroundAdjustable) {
                    ((BackgroundAdjustable) fragment).setBackgroundPosition(0);
                }
            }

            // For example, with visible A, B, C the result is A=1, B=0, C=2. With only B visible,
            // B gets 3. With nothing visible, last is null and nothing is set.
            if (last != null) {
                if (last == first) {
                    if (first instanceof BackgroundAdjustable) {
                        ((BackgroundAdjustable) first).setBackgroundPosition(3);
                    }
                } else {
                    if (first instanceof BackgroundAdjustable) {
                        ((BackgroundAdjustable) first).setBackgroundPosition(1);
                    }
                    if (last instanceof BackgroundAdjustable) {
                        ((BackgroundAdjustable) last).setBackgroundPosition(2);
                    }
                }
            }
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        TypedArray array = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.ListGroupFragment);
        // Without the attribute, the field keeps its current value, which is true.
        adjustItemBackground = array.getBoolean(ResourceIds.Styleable.ListGroupFragment_adjustItemBackground,
                adjustItemBackground);

        array.recycle();
    }

    /**
     * A group shows its title while any of its items is shown.
     */
    protected boolean shouldDisplayTitle() {
        // getItem is not null here because i stays within 0..count-1.
        for (int i = 0, count = getItemCount(); i < count; ++i) {
            if (!getItem(i).isHidden()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void updateTaskVisibility(FragmentWrapper task) {
        super.updateTaskVisibility(task);
        // Showing or hiding an item can change which item is first or last, so the positions are
        // worked out again after super updates the placeholder.
        updateItemBackgrounds();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateItemBackgrounds();
    }
}
