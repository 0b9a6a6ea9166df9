/*
 * Draws a horizontal bar split into two colored segments whose widths follow a ratio. initViews
 * adds two child views that share the width by layout weight. setRatio sets those weights,
 * requests layout and posts a task that, once laid out, measures the bar height for a corner
 * radius and gives each segment an outlined background. Whichever child ends up on the left gets
 * the gray drawable rounded on its left side, and the other gets the blue drawable rounded on its
 * right side.
 */
package com.zenrivio.data.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenrivio.resources.ResourceIds;

public class RatioBar extends LinearLayout {
    private View firstView;
    private View secondView;
    private LinearLayout.LayoutParams firstParams;
    private LinearLayout.LayoutParams secondParams;

    public RatioBar(Context context) {
        super(context);
        initViews();
    }

    public RatioBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    @SuppressLint("NewApi")
    public RatioBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                .getDisplayMetrics());
    }

    private void initViews() {
        setOrientation(LinearLayout.HORIZONTAL);

        firstView = new View(getContext());
        secondView = new View(getContext());

        // Width 0 with equal weights of 5 splits the bar evenly until setRatio assigns real
        // weights.
        firstParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5.0f);
        secondParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5.0f);

        addView(firstView, firstParams);
        addView(secondView, secondParams);
    }

    /**
     * When useRounded is true, only the left corners are rounded, for a segment with a neighbor on
     * its right; when false, all four are, for a segment filling the whole bar. The radii array
     * gives x and y radii for top-left, top-right, bottom-right and bottom-left.
     */
    private void applyFirstSegmentBackground(boolean useRounded, int radius, View view) {
        GradientDrawable drawable = new GradientDrawable();

        drawable.setStroke((int) dpToPx(3), Color.parseColor("black"));
        drawable.setColor(Color.parseColor("#ff999999"));
        drawable.setCornerRadius(radius);

        if (!useRounded) {
            drawable.setCornerRadii(new float[] {
                radius, radius, radius, radius, radius, radius, radius, radius
            });
        } else {
            drawable.setCornerRadii(new float[] {
                    radius, radius, 0, 0, 0, 0, radius, radius
            });
        }

        view.setBackgroundDrawable(drawable);
    }

    /**
     * Mirror of the gray drawable in blue: rounded on the right side only, or on all sides when
     * useRounded is false.
     */
    private void applySecondSegmentBackground(boolean useRounded, int radius, View view) {
        GradientDrawable drawable = new GradientDrawable();

        drawable.setStroke((int) dpToPx(3), Color.parseColor("black"));
        drawable.setColor(getResources()
                .getColor(ResourceIds.ColorRes.dm_color_text_blue));
        drawable.setCornerRadius(radius);

        if (!useRounded) {
            drawable.setCornerRadii(new float[] {
                radius, radius, radius, radius, radius, radius, radius, radius
            });
        } else {
            drawable.setCornerRadii(new float[] {
                    0, 0, radius, radius, radius, radius, 0, 0
            });
        }

        view.setBackgroundDrawable(drawable);
    }

    private int getDefaultHeight() {
        int h = 0;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (null != lp && lp.height > 0) {
            // A positive layout height is run through dpToPx; wrap or match values, which are not
            // positive, fall back to 20 dp.
            h = (int) dpToPx(lp.height);
        } else {
            h = (int) dpToPx(20);
        }

        return h;
    }

    private int getRadius() {
        // A plain View measured with AT_MOST takes the full spec size, so the radius is half the
        // bar height, for example 20 for a 40 px bar, which gives round ends.
        int h = (getMeasuredHeight() > 0 ? getMeasuredHeight() : getDefaultHeight());
        int measureSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST);
        firstView.measure(measureSpec, measureSpec);
        return firstView.getMeasuredHeight() / 2;
    }

    public void setRatio(int n, int m) {
        // When both values are non-zero, a share below 5% or above 95% becomes 5:95 or 95:5 so the
        // small segment stays visible; for example 1 and 99 gives 0.01 and becomes 5 and 95. A
        // zero value keeps its zero weight, hiding that segment.
        if (n != 0 && m != 0) {
            // adjust visible first
            float n1 = n;
            float ratio = n1 / (m + n);
            if (ratio < 0.05) {
                n = 5;
                m = 95;
            } else if (ratio > 0.95) {
                n = 95;
                m = 5;
            }
        }

        firstParams.weight = n;
        secondParams.weight = m;
        requestLayout();

        final int n1 = n;
        final int m1 = m;
        // Posted so it runs after the requested layout, when window positions and height reflect
        // the new weights.
        post(new Runnable() {
            @Override
            public void run() {
                int radius = getRadius();
                int[] firstLocation = new int[2];
                firstView.getLocationInWindow(firstLocation);
                int[] secondLocation = new int[2];
                secondView.getLocationInWindow(secondLocation);

                // Comparing window x positions lets the left child take the gray, left-rounded
                // drawable even when the layout direction puts the second view first. Each rounded
                // flag tells whether the neighboring segment has a non-zero weight.
                if (firstLocation[0] < secondLocation[0]) {
                    applyFirstSegmentBackground((m1 != 0), radius, firstView);
                    applySecondSegmentBackground((n1 != 0), radius, secondView);
                } else {
                    applySecondSegmentBackground((m1 != 0), radius, firstView);
                    applyFirstSegmentBackground((n1 != 0), radius, secondView);
                }
            }
        });
    }
}
