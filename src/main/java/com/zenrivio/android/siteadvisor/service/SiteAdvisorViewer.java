/*
 * Invisible activity that handles a block-page link. It finishes at once unless the link's data
 * starts with the manager's scheme plus a colon and carries both url and token query parameters.
 * With a token that BlockPageUrlBuilder accepts, a task handed to TaskExecutor whitelists the url,
 * opens it in the last-used browser and submits a report; otherwise a short toast says the link
 * was stopped.
 */
package com.zenrivio.android.siteadvisor.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zenrivio.android.browser.BrowserUtils;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.gti.blockpage.BlockPageUrlBuilder;
import com.zenrivio.android.gti.report2.ReportBuilder;
import com.zenrivio.android.urldetection.browser.BaseBrowser;
import com.zenrivio.android.salive.urlfilter.WhiteList;
import com.zenrivio.app.ToastFactory;

public class SiteAdvisorViewer extends Activity {
    private void visitUrl(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        try {
            BaseBrowser browser = SiteAdvisorManager.getInstance(this).findLastBrowser();
            BrowserUtils.openBrowserWithUrl(this, browser, url);
        } catch (Exception ex) {
            if (Log2.isLoggable("SiteAdvisorViewer", Log.DEBUG)) {
                Log2.debug("SiteAdvisorViewer", "Unable to send intent to browser in visitAnyway", ex);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        SiteAdvisorManager manager = SiteAdvisorManager.getInstance(this);
        if (intent == null) {
            finish();
            return;
        }
        final Uri data = intent.getData();
        if (data == null) {
            finish();
            return;
        }

        String scheme2 = manager.getScheme2();
        if (TextUtils.isEmpty(scheme2)) {
            finish();
            return;
        }
        // The colon makes the check match the whole scheme: with scheme sa, data starting sample:
        // would pass a bare prefix test but fails against sa:.
        scheme2 = scheme2 + ":";

        String value = intent.getData().toString();
        if (value == null || !value.startsWith(scheme2)) {
            finish();
            return;
        }

        Uri blockUri = intent.getData();
        String url = WhiteList.getInstance(this.getApplicationContext()).getUriParameter(blockUri, "url");
        String token = WhiteList.getInstance(this.getApplicationContext()).getUriParameter(blockUri, "token");

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(token)) {
            finish();
            return;
        }

        // The token is checked against the full data string, not only the url parameter.
        if (new BlockPageUrlBuilder(this.getApplicationContext()).isTokenValid(value, token)) {
            final String finalUrl = url;
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The url is whitelisted before the browser is opened on it, so the entry
                    // already exists when the page loads.
                    WhiteList.getInstance(getApplicationContext()).handleUri(data);
                    visitUrl(finalUrl);
                    ReportBuilder.submitReport(getApplicationContext(), finalUrl);
                }
            });
        } else {
            ToastFactory.createWithText(getApplicationContext(),
                    "For your safety, we\u2019ve stopped this link from working.", Toast.LENGTH_SHORT)
                    .show();
        }

        // finish runs whether or not the token was valid; the queued task is not tied to the
        // activity staying open.
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishing again on resume keeps the activity from ever staying on screen.
        finish();
    }
}
