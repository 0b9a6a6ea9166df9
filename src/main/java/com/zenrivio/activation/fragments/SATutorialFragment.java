/*
 * A tutorial entry for site-advisor and WiFi-protection features, whose subtitle, title and help
 * page depend on which of the two is enabled. onAttach sets the fixed fields and stores the
 * application context, which getTitle and getHelpUrl then read. So those two must not be called
 * before attach. The help page comes from one tutorial XML, with CSS that hides the sections for
 * the feature combinations that do not apply.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.MSSComponentConfig;

public class SATutorialFragment extends TutorialFragment
{
    /**
     * Set in onAttach; getTitle and getHelpUrl would fail on this while it is still null.
     */
    private Context appContext = null;
    
    private CharSequence buildSubtitle(Context context)
    {
        CharSequence desc = "";
        boolean wp = MSSComponentConfig.EWiFiProtection.isEnabled(context.getApplicationContext());
        boolean sa = MSSComponentConfig.ESiteAdvisor.isEnabled(context.getApplicationContext());
        // Both enabled gives the combined text; site advisor off gives the WiFi text, even when
        // WiFi protection is also off; only site advisor on gives the site-advisor text.
        if (wp && sa)
        {
            desc = context.getText(ResourceIds.StringRes.ws_menu_site_advisor_wifi_protection_sub);
        }
        else if (!sa)
        {
            desc = context.getText(ResourceIds.StringRes.ws_menu_wifi_protection_sub);
        }
        else if (!wp)
        {
            desc = context.getText(ResourceIds.StringRes.ws_menu_site_advisor_sub);
        }

        return desc;
    }
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        featureName = "sa|wp";
        disabledIconId = ResourceIds.DrawableRes.ws_site_advisor_disabled;
        iconId = ResourceIds.DrawableRes.ws_site_advisor;
        title = context.getText(ResourceIds.StringRes.ws_menu_site_advisor);
        summary = buildSubtitle(context);
        // Stored after the summary is built, so buildSubtitle uses the passed context rather than
        // this field.
        appContext = context.getApplicationContext();
    }
    
    @Override
    public CharSequence getTitle()
    {
        CharSequence title="";
        boolean wp = MSSComponentConfig.EWiFiProtection.isEnabled(appContext);
        boolean sa = MSSComponentConfig.ESiteAdvisor.isEnabled(appContext);

        // Both enabled or both disabled gives the site-advisor title; only WiFi protection enabled
        // gives the WiFi title.
        if ( (wp && sa) || (!wp && !sa) ) 
        {
            title  = appContext.getText(ResourceIds.StringRes.ws_welcome_sa_1);
        }
        else if ( !sa)
        {
            title = appContext.getText(ResourceIds.StringRes.ws_welcome_wp_1);
        }
        else if ( !wp)
        {
            title = appContext.getText(ResourceIds.StringRes.ws_welcome_sa_1);
        }

        return title;
    }

    @Override
    protected String getHelpUrl()
    {
        String helpUrl = null;
        String helpBodyCss;
        // Loads the font from the app's assets, and the body and link rules fix colours and break
        // long links.
        String fontFace = "@font-face {font-family: CarrierSans; src: url(\"file:///android_asset/CarrierSans-Regular.ttf\")}";
        String body = "body{font-family: CarrierSans; color:#000000; background-color:#ffffff;}";
        String link = "a{word-break:break-all;} a:link{color: #bdbdbd;} a:visited{color: #bdbdbd;}";
        
        boolean wp = MSSComponentConfig.EWiFiProtection.isEnabled(appContext);
        boolean sa = MSSComponentConfig.ESiteAdvisor.isEnabled(appContext);
        HelpGenerator helpGenerator = new HelpGenerator(appContext);
        
        // Both enabled: the single-feature sections are hidden, leaving the combined section.
        if (wp && sa)
        {
            helpBodyCss  = fontFace + " " + body + " " + link +
                                     " .tutorial-websecurity-sa{display: none;}" +
                                     " .tutorial-websecurity-wp{display: none;}";
    
            helpUrl = helpGenerator.generateTutorialHtml("help_tutorial_websecurity.xml"
                                                         , "tutorial-group-websecurity"
                                                         , helpBodyCss);
        }
        else if (!sa)
        {
            // Site advisor off, which includes both being off: the combined and site-advisor
            // sections are hidden, leaving the WiFi section.
            helpBodyCss  = fontFace + " " + body + " " + link +
                                     " .tutorial-websecurity-sa-wp{display: none;}" +
                                     " .tutorial-websecurity-sa{display: none;}";
    
            helpUrl = helpGenerator.generateTutorialHtml("help_tutorial_websecurity.xml"
                                                         , "tutorial-group-websecurity"
                                                         , helpBodyCss);
        }
        else if (!wp)
        {
            // Only WiFi protection off: the combined and WiFi sections are hidden, leaving the
            // site-advisor section.
            helpBodyCss  = fontFace + " " + body + " " + link +
                                    " .tutorial-websecurity-sa-wp{display: none;}" +
                                    " .tutorial-websecurity-wp{display: none;}";

           helpUrl = helpGenerator.generateTutorialHtml("help_tutorial_websecurity.xml"
                                                        , "tutorial-group-websecurity"
                                                        , helpBodyCss);
        }
        
        return helpUrl;
    }
}
