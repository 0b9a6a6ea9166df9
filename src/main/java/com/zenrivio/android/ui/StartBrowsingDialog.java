/*
 * Shows a spinner dialog, waits one second on a background thread, opens the first active browser,
 * then dismisses the dialog and finishes. The Handler created in onCreateDialog carries the
 * thread's completion back to the UI thread. onPause also finishes the activity, so it closes
 * whenever something covers it, such as the launched browser.
 */
package com.zenrivio.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zenrivio.android.browser.BrowserUtils;
import com.zenrivio.android.browser.SiteAdvisorLog;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorManager;
import com.zenrivio.android.urldetection.browser.BaseBrowser;
import com.zenrivio.android.urldetection.browser.BrowserRegistry;
import com.zenrivio.resources.ResourceIds;

import java.util.List;

/**
 * This class is responsible for launching the browser activity.
 */
public class StartBrowsingDialog extends Activity {

    private static final String TAG = "StartBrowsingDialog";

    private Handler handler;
    private ProgressDialog progressDialog;

    private void launchBrowser() {
        // Only the first active browser is opened; if there is none, nothing is launched and the
        // dialog still closes.
        BrowserRegistry br = BrowserRegistry.getInstance(getApplicationContext());
        List<BaseBrowser> activeBrowsers = br.getActiveBrowsers();
        if (activeBrowsers.size() > 0) {
            try {
                BrowserUtils.openBrowser(getApplicationContext(), activeBrowsers.get(0));
            } catch (Exception e) {
                Log2.debug(TAG, "Unable to show launch browser", e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Getting the manager also creates it on first use, which registers its network observer.
        SiteAdvisorManager manager = SiteAdvisorManager.getInstance(this);
        if (manager == null) {
            finish();
        } else {
            // Id 1 makes the framework call onCreateDialog, which starts the launch thread.
            showDialog(1);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The no-argument Handler binds to the looper of the thread running onCreateDialog, which
        // is the UI thread. It is assigned before the thread starts so that run can use it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                finish();
            }
        };
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getApplicationContext().getString(
                ResourceIds.StringRes.start_browsing_title));
        new LaunchBrowserThread().start();
        return progressDialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    private class LaunchBrowserThread extends Thread {
        @Override
        public void run() {
            try {
                // The delay keeps the spinner on screen for a second; an interruption is logged
                // and the launch still goes ahead.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                SiteAdvisorLog.logError("LaunchBrowser thread interrupted", e);
            }

            launchBrowser();

            handler.sendEmptyMessage(1);
        }
    }

}
