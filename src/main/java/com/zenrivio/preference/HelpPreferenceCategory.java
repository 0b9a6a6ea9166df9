package com.zenrivio.preference;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.resources.ResourceIds.LayoutRes;

/**
 * A preference category that shows a help text under its title: buildHelpText gives it.
 */
public class HelpPreferenceCategory extends PreferenceCategory {

    public HelpPreferenceCategory(Context context) {
        super(context);
        setLayoutResource(LayoutRes.help_preference_category);
    }

    public HelpPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(LayoutRes.help_preference_category);
    }

    public HelpPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(LayoutRes.help_preference_category);
    }

    /**
     * The help text; null shows none.
     */
    protected CharSequence buildHelpText() {
        return null;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView help = (TextView) view.findViewById(android.R.id.summary);
        if (help != null) {
            CharSequence text = buildHelpText();
            help.setText(text);
            help.setMovementMethod(LinkMovementMethod.getInstance());
            help.setVisibility(text != null ? View.VISIBLE : View.GONE);
        }
    }
}
