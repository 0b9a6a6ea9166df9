package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.license.FeatureChecker;
import com.zenrivio.resources.ResourceIds.LayoutRes;

/**
 * An entry of a pane: an icon, a title and a summary; selecting it takes its action. Its tag
 * gives android:title, android:summary, android:icon and the licence "feature".
 */
public class FeatureFragment extends ActionFragment implements View.OnClickListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * The licence feature the entry belongs to; null for none.
     */
    protected String featureName = null;

    protected CharSequence summary = null;

    protected int iconId = 0;

    /**
     * The icon shown while the feature is not enabled; 0 keeps iconId.
     */
    protected int disabledIconId = 0;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        layoutResId = LayoutRes.feature_entry;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        CharSequence text = attributeText(context, attrs, "title");
        if (text != null) {
            title = text;
        }
        text = attributeText(context, attrs, "summary");
        if (text != null) {
            summary = text;
        }
        int icon = attrs.getAttributeResourceValue(ANDROID_NS, "icon", 0);
        if (icon != 0) {
            iconId = icon;
        }
        String feature = attrs.getAttributeValue(null, "feature");
        if (feature != null) {
            featureName = feature;
        }
    }

    private static CharSequence attributeText(Context context, AttributeSet attrs, String name) {
        int res = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return (res != 0) ? context.getText(res) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    /**
     * True when the entry's licence feature is enabled, or it has none.
     */
    public boolean isFeatureEnabled() {
        Context context = getActivity();
        return featureName == null || (context != null && new FeatureChecker(context, featureName).isEnabled());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(this);
        setTitle(title);
        setSummary(summary);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFeature(isFeatureEnabled());
    }

    /**
     * Shows the entry as enabled or not: the icon follows the licence state.
     */
    protected void updateFeature(boolean enabled) {
        View view = getView();
        if (view != null) {
            ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
            int res = (!enabled && disabledIconId != 0) ? disabledIconId : iconId;
            if (icon != null && res != 0) {
                icon.setImageResource(res);
            }
        }
    }

    public void setTitle(CharSequence text) {
        title = text;
        setText(android.R.id.title, text);
    }

    public void setSummary(CharSequence text) {
        summary = text;
        setText(android.R.id.summary, text);
    }

    private void setText(int id, CharSequence text) {
        View view = getView();
        if (view != null && view.findViewById(id) instanceof TextView) {
            TextView tv = (TextView) view.findViewById(id);
            tv.setText(text);
            tv.setVisibility(text != null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        takeAction2();
    }
}
