/*
 * A help-icon preference category whose title and help text both depend on the API level. Below 19
 * it uses the general rules title and help_contextual_csf.xml. From 19 on it uses the variants
 * named with_no_sms and only_calls. Each constructor sets the title and stores the application
 * context, which buildHelpText later gives to the help generator.
 */
package com.zenrivio.csf.preference;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.preference.HelpPreferenceCategory;

/**
 * To handle a preference category with help icon
 * 
 */
public class CSFHelpPreferenceCategory extends HelpPreferenceCategory {

    /**
     * Assigned in every constructor, after applyTitle runs, so applyTitle must keep using its
     * context parameter and not this field.
     */
    private Context appContext = null;

    /**
     * constructor function
     * 
     * @param context
     *            Context of an application
     */
    public CSFHelpPreferenceCategory(Context context) {
        super(context);
        applyTitle(context);
        appContext = context.getApplicationContext();
    }

    /**
     * constructor function
     * 
     * @param context
     *            Context of an application
     */
    public CSFHelpPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTitle(context);
        appContext = context.getApplicationContext();
    }

    public CSFHelpPreferenceCategory(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        applyTitle(context);
        appContext = context.getApplicationContext();
    }

    private void applyTitle(Context context) {
        // API level 19 is the only branch point, and buildHelpText repeats the same test, so the
        // title and the help content always come from the same variant.
        if (Build.VERSION.SDK_INT < 19) {
            setTitle(ResourceIds.StringRes.csf_filter_rules_title);
        } else {
            setTitle(ResourceIds.StringRes.csf_filter_rules_title_with_no_sms);
        }
    }

    /**
     * To generate help text
     * 
     * @return To generate help text
     */
    @Override
    protected CharSequence buildHelpText() {
        HelpGenerator help = new HelpGenerator(appContext);
        StringBuilder sb = new StringBuilder();
        if (Build.VERSION.SDK_INT < 19) {
            // Both branches use the section id contextual-feature-csf and differ only in the help
            // XML file they read.
            sb.append(help.generateContextualHelp("help_contextual_csf.xml", "contextual-feature-csf"));
        } else {
            sb.append(help.generateContextualHelp("help_contextual_csf_only_calls.xml", "contextual-feature-csf"));
        }
        // The generator's output is parsed as HTML into styled text. Markup in the help files is
        // rendered, not shown literally.
        return Html.fromHtml(sb.toString());
    }

}
