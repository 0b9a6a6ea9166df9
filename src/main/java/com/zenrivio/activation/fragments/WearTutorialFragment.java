/*
 * Wearable entry of the tutorial fragment: on attach it sets icons, texts and the feature name.
 * Its help page is generated from the wearable tutorial XML asset and group with the same inline
 * CSS as the security-scan tutorial.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.resources.ResourceIds;

public class WearTutorialFragment extends TutorialFragment {
    
    private Context appContext = null;
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        disabledIconId = ResourceIds.DrawableRes.ic_wear_disabled;
        iconId = ResourceIds.DrawableRes.ic_wear;
        title = context.getText(ResourceIds.StringRes.wear_main_title);
        summary = context.getText(ResourceIds.StringRes.ws_menu_Wearable_sub);
        // Stored for getHelpUrl, so that method depends on onAttach having run first.
        appContext = context.getApplicationContext();
        featureName = context.getString(ResourceIds.StringRes.feature_wear_mainpage);
    }
    
    @Override
    public CharSequence getTitle() {
        return getText(ResourceIds.StringRes.wear_main_title);
    }

    @Override
    protected String getHelpUrl() {
        // Each call builds a new HelpGenerator; the parent's dialog loads the returned path as a
        // file URL.
        HelpGenerator helpGenerator = new HelpGenerator(appContext);
        return helpGenerator.generateTutorialHtml("help_tutorial_wearable.xml", 
                "tutorial-group-wearable", 
                "@font-face {font-family: Telefonica; src: url(\"file:///android_asset/Telefonica-Regular.ttf\")}" +
                " body{font-family: Telefonica; color:#000000; background-color:#ffffff;}" +
                " a{word-break:break-all;}" +
                " a:link{color: #bdbdbd;}" +
                " a:visited{color: #bdbdbd;}");
    }


}
