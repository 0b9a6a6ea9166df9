/*
 * Security-scan entry of the tutorial fragment: it sets its icons and texts on attach and builds
 * its help page from a tutorial XML asset and group, styled with inline CSS.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.resources.ResourceIds;

public class VSMTutorialFragment extends TutorialFragment {
	
	private Context appContext = null;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		disabledIconId = ResourceIds.DrawableRes.vsm_mss_scan_disabled;
		iconId = ResourceIds.DrawableRes.vsm_mss_scan;
		title = context.getText(ResourceIds.StringRes.securityscan_string);
		summary = context.getText(ResourceIds.StringRes.ws_menu_vsm_scan_sub);
		// Kept for getHelpUrl, which therefore depends on onAttach having run.
		appContext = context.getApplicationContext();
	}
	
	@Override
	public CharSequence getTitle() {
		return getText(ResourceIds.StringRes.securityscan_string);
	}

	@Override
	protected String getHelpUrl() {
		// Because of this override, the inherited canProceed opens the help dialog whenever the
		// generator returns a path.
		HelpGenerator helpGenerator = new HelpGenerator(appContext);
		return helpGenerator.generateTutorialHtml("help_tutorial_securityscan.xml", 
				"tutorial-group-securityscan", 
				"@font-face {font-family: Telefonica; src: url(\"file:///android_asset/Telefonica-Regular.ttf\")}" +
				" body{font-family: Telefonica; color:#000000; background-color:#ffffff;}" +
				" a{word-break:break-all;}" +
				" a:link{color: #bdbdbd;}" +
				" a:visited{color: #bdbdbd;}");
	}


}
