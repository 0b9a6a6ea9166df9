/*
 * Builds the help text for the web and Wi-Fi security settings. It joins sections from one
 * contextual help XML, chosen by which of the two features the license enables, and parses the
 * result as HTML for display.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker2;
import com.zenrivio.help.HelpGenerator;
import com.zenrivio.preference.HelpPreferenceCategory;
import com.zenrivio.resources.ResourceIds;

/**
 * Help preference category for web and Wi-Fi security.
 */
public class SaHelpPreferenceCategory extends HelpPreferenceCategory {
    /**
     * Holds the application context of whichever constructor ran; buildHelpText uses it for the
     * license check, strings and help generation.
     */
    private Context context = null;

    public SaHelpPreferenceCategory(final Context context) {
        super(context);
        this.context = context.getApplicationContext();
    }

    public SaHelpPreferenceCategory(final Context context,
                                    final AttributeSet attrs) {
        super(context, attrs);
        this.context = context.getApplicationContext();
    }

    public SaHelpPreferenceCategory(final Context context,
                                    final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context.getApplicationContext();
    }

    // shows the summary section on the screen
    @Override
    protected CharSequence buildHelpText() {
        FeatureChecker2 checker = new ComponentRegistrar(this.context);
        boolean supportWep = checker.isEnabled(context.getString(ResourceIds.StringRes.feature_wifi_protection));
        boolean supportSA = checker.isEnabled(context.getString(ResourceIds.StringRes.feature_sa));
        
        HelpGenerator gen = new HelpGenerator(context);
        StringBuilder id = new StringBuilder();
        id.append(gen.generateContextualHelp("help_contextual_sa_wp.xml", "contextual-feature-sa-desc"));

        id.append(gen.generateContextualHelp("help_contextual_sa_wp.xml", "contextual-feature-web-security"));
        // The description and general web-security sections always appear. With both features
        // enabled the SA web section and then the Wi-Fi section follow; with SA disabled only the
        // Wi-Fi section is added; with only Wi-Fi disabled only the SA web section is added. When
        // both are disabled the !supportSA branch runs, so the Wi-Fi section still appears.
        if(supportWep && supportSA)
        {
            id.append(gen.generateContextualHelp("help_contextual_sa_wp.xml", "contextual-feature-web-security-sa"));
        	id.append(gen.generateContextualHelp("help_contextual_sa_wp.xml", "contextual-feature-wifi-security"));
        }else if(!supportSA)
            id.append(gen.generateContextualHelp("help_contextual_sa_wp.xml", "contextual-feature-wifi-security"));
	    else if(!supportWep)
			id.append(gen.generateContextualHelp("help_contextual_sa_wp.xml", "contextual-feature-web-security-sa"));
        
        return Html.fromHtml(id.toString());
    }
}
