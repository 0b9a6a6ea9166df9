package com.zenrivio.help;

import android.os.Bundle;
import android.webkit.WebView;

import com.zenrivio.app.BaseActivity;

/**
 * The help screen that the help menu opens: the help pages that HelpGenerator builds, shown at the
 * section of the caller's HELP_CONTEXT.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        setContentView(view);
        String path = new HelpGenerator(this).generateHelpHtml();
        String context = getIntent().getStringExtra("HELP_CONTEXT");
        if (path != null) {
            view.loadUrl("file://" + path + (context != null ? "#" + context : ""));
        }
    }
}
