/*
 * Shows a web page inside a sliding drawer and bridges that page to a native data service.
 * onCreate builds the page URL from the configured platform URL plus an account query string. A
 * background task subscribes the default services and only then loads the page. The page calls
 * native code through JavaScript prompt() calls; onJsCall routes them to handlers that run
 * CdcServiceClient operations in CDCBaseTask instances. Results and subscription broadcasts return
 * to the page as javascript: URLs. Subscribed service names are kept in pendingServices, shared
 * across threads under its own lock, and every one left is unsubscribed in onDestroy. Closing the
 * drawer, or pausing the activity, finishes it.
 */
package com.alvavo.cdc.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvavo.policy.PolicyManager;
import com.alvavo.cdc.CDCBaseTask;
import com.alvavo.cdc.CDCEventReporter;
import com.alvavo.csp.CSPUtility;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.activityplugins.ActivityPluginCallbacks;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.csp.cdc.CdcServiceClient;
import com.zenrivio.csp.cdc.response.ClearResult;
import com.zenrivio.csp.cdc.response.DataResponse;
import com.zenrivio.csp.cdc.response.PutResult;
import com.zenrivio.csp.cdc.response.StoreResult;
import com.zenrivio.csp.cdc.response.UpdateResult;
import com.zenrivio.csp.common.interfaces.ApiResponse;
import com.zenrivio.csp.common.api.CspClient;
import com.zenrivio.license.Component;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.utils.MethodInvoker;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts as the drawer's open and close listener. The drawer's open and closed states are tied to
 * the activity's lifetime: it opens when the activity is created and finishes the activity when it
 * closes.
 */
public class CDCSliderActivity extends BaseActivity  implements CDCSlidingDrawer.OnDrawerOpenListener,
        CDCSlidingDrawer.OnDrawerCloseListener, ActionBarCallbacks, ActivityPluginCallbacks, Component {
    
    /**
     * Keys read from the JSON payloads the page sends with getdata, setdata, resetttl, subscribe
     * and unsubscribe calls.
     */
    private final String svcNameKey = "svcName";
    private final String ttlKey = "ttl";
    private final String valueKey = "value";
    private final String actionTypeKey = "actiontype";
    /**
     * Application context used for reporting and for reading account and policy values, so those
     * calls do not hold the activity itself.
     */
    private Context appContext;
    
    /**
     * Set and cleared by onActionModeStarted and onActionModeFinished so that onPause can end any
     * open text-selection mode.
     */
    private ActionMode actionMode;
    private WebView webView = null;
    private ImageView drawerHandleArrow = null;
    private CDCSlidingDrawer drawer = null;
    /**
     * Set to true by the WebViewClient error callbacks and not reset in this class, so after one
     * failure every later end of loading shows the error screen.
     */
    private boolean hasLoadError = false; 
    /**
     * An empty string means no platform URL is configured: loadConfiguredUrl then shows the error
     * screen, and isConfiguredOrigin rejects every page call.
     */
    private String configUrl = "";

    /**
     * Receives subscription callbacks and forwards their data to the page
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        // Runs for any action the receiver was registered with: its own toString() in onCreate, or
        // "serviceName#receiver" for each subscription made by subscribeService.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data = intent.getStringExtra("data");

            if (Log2.isLoggable("CDCSliderActivity", Log.DEBUG)) {
                Log2.debug("CDCSliderActivity", "Subscribe callback for " + action + ": " + data);
            }

            // Subscription actions carry the receiver suffix to stay unique to this receiver, so
            // "CDC_DeviceList#<receiver>" is cut back to "CDC_DeviceList", the page function that
            // gets called. A '#' at index 0 is left in place because pos must be greater than 0.
            int pos = action.indexOf('#');
            if (pos > 0) {
                action = action.substring(0, pos);
            }
            
            // Broadcasts can arrive while the activity is closing; once it is finishing, nothing
            // more is sent to the page.
            if(!isFinishing()){
                sendDataToJs(action, data);
            }
        }
    };

    /**
     * Adds another filter to the same receiver for each new service, then asks the service to
     * broadcast on that action. HashSet.add returns false for a name already pending, so a
     * repeated subscribe does nothing and returns null. The lock keeps this check-and-register
     * step from interleaving with unsubscribeService or the unsubscribe-all in onDestroy, which
     * run on task threads.
     */
    private PutResult subscribeService(CspClient cspClient, String configString, String serviceName) {
        String action;
        
        // pendingServices is declared at the end of the class, but its initializer runs during
        // construction, before any of these methods can be called.
        synchronized (pendingServices) {
            PutResult result = null;
            if (pendingServices.add(serviceName)) {
                action = serviceName + '#' + screenReceiver.toString();
                LocalBroadcastManager.getInstance(this).registerReceiver(screenReceiver, new IntentFilter(action));

                result = (PutResult) CdcServiceClient.subscribe(cspClient, configString, serviceName, action);
            }
            return result;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the WebView is configured and configUrl is built before any page can
        // load, so that its prompt calls can be checked against the configured origin.
        super.onCreate(savedInstanceState);
        // Init content view
        setContentView(ResourceIds.LayoutRes.cdc_slider);
        appContext = getApplicationContext();
        View slider = findViewById(ResourceIds.IdRes.slider);

        webView = (WebView) slider.findViewById(ResourceIds.IdRes.webview);
        configureWebView();
        
        drawerHandleArrow = (ImageView) slider.findViewById(ResourceIds.IdRes.drawer_handle_arrow);
        drawer = (CDCSlidingDrawer) slider;

        setupDrawer(slider, savedInstanceState);

        configUrl = buildBaseUrl();
        // Registers the receiver for its own bare toString() action. LocalBroadcastManager keeps
        // every filter added for this receiver, and the single unregisterReceiver in onDestroy
        // removes them all.
        LocalBroadcastManager.getInstance(this).registerReceiver(screenReceiver, new IntentFilter(screenReceiver.toString()));

        try {
            // The page is loaded only after the default subscriptions finish, so it can rely on
            // them from the start. Any exception while creating or starting the task leads
            // straight to the error screen.
            new CDCBaseTask(this) {
                
                @Override
                protected ApiResponse doAction(CspClient cspClient) {
                    return subscribeDefaults(cspClient);
                }
                
                // Subscribes both default services with the same config value. Only the second
                // result is returned, and onResult ignores it, so the page loads whether or not
                // the subscriptions succeeded.
                protected PutResult subscribeDefaults(CspClient cspClient) {
                    String configString = this.getConfigValue();
                    subscribeService(cspClient, configString, "CDC_DeviceList");
                    return subscribeService(cspClient, configString, "CDC_DeepSecurity");
                }
                
                protected void onResult(PutResult result) {
                    loadConfiguredUrl();
                }
                
                @Override
                protected void onTaskFinished(ApiResponse result) {
                    onResult((PutResult) result);
                }
            }.execute();
        } catch (Exception ex1) {
            Log2.warn("CDCSliderActivity", "onCreate()", ex1);
            showErrorScreen();
        }
    }

    /**
     * With saved state the drawer is opened at once, without animation. Otherwise the open
     * animation waits for the first pre-draw, when the drawer has been laid out. The listener
     * removes itself so it runs once, and returns true so that frame is still drawn. The animation
     * is posted so it starts after the current draw pass, and the handle arrow is switched to its
     * down image.
     */
    private void setupDrawer(View slider, Bundle savedInstanceState) {
        drawer.setOnDrawerCloseListener(this);
        drawer.setOnDrawerOpenListener(this);
        if (slider != null && slider instanceof CDCSlidingDrawer) {
            drawer = (CDCSlidingDrawer) slider;
            if (savedInstanceState != null) {
                drawer.open();
            } else {
                drawer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        drawer.getViewTreeObserver().removeOnPreDrawListener(this);

                        UiThread.post(new Runnable() {
                            public void run() {
                                drawer.animateOpen();
                                drawerHandleArrow.setImageDrawable(getResources().getDrawable(
                                        ResourceIds.DrawableRes.drawer_handle_arrowdown));
                            }
                        });
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Calls the page function named by action with data as a single-quoted string argument. For
     * example, action "CDC_DeviceList" with data "ok" gives javascript:CDC_DeviceList('ok'). An
     * empty action sends nothing. Empty or null data is reported as exception 2005, and that
     * message text is sent in its place.
     */
    private void sendDataToJs(String action, final String value) {
        String data = value;
        if (!TextUtils.isEmpty(action)) {
            if (TextUtils.isEmpty(data)) {
                String exceptionString = "Empty data received from cspsdk in " +  action;
                reportException(exceptionString, "2005");
                data = exceptionString;
            }

            final String jsCall = "javascript:" + action + "('" + escapeJs(data) + "')";
            Log2.debug("CDCSliderActivity", "Calling js method: " + jsCall);

            // Callers include the broadcast receiver and task completion callbacks, so the load is
            // posted to the UI thread, where WebView must be used.
            runOnUiThread(new Runnable() {
                public void run() {
                    if(!isFinishing()){
                        loadUrl(jsCall);
                    }

                }
            });
        }
    }

    /**
     * Calls the service only for a name still pending, so unsubscribing twice, or unsubscribing a
     * service never subscribed, returns null without contacting it.
     */
    private UpdateResult unsubscribeService(CspClient cspClient, String configString, String serviceName) {
        synchronized (pendingServices) {
            UpdateResult result = null;
            if (pendingServices.remove(serviceName)) {
                result = (UpdateResult) CdcServiceClient.unsubscribe(cspClient, configString, serviceName);
            }
            return result;
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is torn down before the receiver is unregistered and the unsubscribe task
        // starts.
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.destroy();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(screenReceiver);
        try {
            // Unsubscribes every service still pending under the same lock as subscribeService,
            // then empties the set. It returns the last result, or null if none were pending. A
            // failure to start the task is only logged.
            new CDCBaseTask(this) {
                
                @Override
                protected ApiResponse doAction(CspClient cspClient) {
                    return unsubscribeAll(cspClient);
                }
                
                protected UpdateResult unsubscribeAll(CspClient cspClient) {
                    synchronized (pendingServices) {
                        UpdateResult result = null;
                        for (String serviceName: pendingServices) {
                            result = (UpdateResult) CdcServiceClient.unsubscribe(cspClient, this.getConfigValue(), serviceName);
                        }
                        pendingServices.clear();
                        return result;
                    }
                }
                
            }.execute();
        } catch (Exception ex1) {
            Log2.warn("CDCSliderActivity", "onDestroy()", ex1);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves back through the page's own history while there is any. Otherwise it closes
        // the drawer, which finishes the activity through onDrawerClosed. The back key is always
        // consumed here; other keys go to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log2.debug("CDCSliderActivity", "can go back: " +  webView.canGoBack());           
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    closeDrawer();
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDrawerClosed() {
        // Closing the drawer, by back key, page call or gesture, ends the activity.
        reportGenAppEvent("closedevicedrawer");
        finish();
    }

    @Override
    public void onDrawerOpened() {
        reportGenAppEvent("opendevicedrawer");
    }

    /**
     * Starts the close animation only when the drawer is open, then drops the reference, so later
     * calls do nothing and return false. It returns true when it started closing the drawer.
     */
    private boolean closeDrawer() {
        boolean handled = false;
        if (drawer != null && drawer.isOpened()) {
            drawer.animateClose();
            drawer= null;
            handled = true;
        }
        return handled;
    }

    /**
     * Once history is cleared, the next back press closes the drawer instead of going back a page.
     */
    private boolean clearWebHistory() {
        boolean handled = false;
        if (webView != null) {
            Log2.debug("CDCSliderActivity", "clearHistory");
            webView.clearHistory();
            handled = false;
        }
        return handled;
    }

    @Override
    public void onLicenseChanged() {
    }

    /**
     * Backslashes are doubled first so the backslashes added by later replacements are not doubled
     * again. For example, it's becomes it\'s, which stays inside the quoted argument built in
     * sendDataToJs.
     */
    private String escapeJs(String str) {
        // escape characters that would break the single-quoted js argument
        return str.replace("\\", "\\\\")
                  .replace("\b", "\\\b")
                  .replace("\f", "\\\f")
                  .replace("\n", "\\\n")
                  .replace("\r", "\\\r")
                  .replace("\t", "\\\t")
                  .replace("\'", "\\\'");
    }

    /**
     * The version argument tells failures apart: 2005 is empty service data, 2007 a page load
     * error, 2008 an SSL error, 2009 a WebView load failure and 2010 an empty config URL.
     */
    private void reportException(String message, String eventVersion) {
        CDCEventReporter.reportTypedEvent(appContext, CSPReportEventTask.EventType.exception, "MMS Webview UI", "MMS Webview UI", message, eventVersion, "");
    }

    /**
     * Expects a payload such as {"svcName":"CDC_DeviceList"}. Malformed JSON or a missing key
     * throws a JSONException, which is logged, and nothing is subscribed. Later data for that
     * service arrives through screenReceiver, not through this task's result.
     */
    private void onSubscribe(String data) {
        try {

            final String serviceName = new JSONObject(data).getString(svcNameKey);
            new CDCBaseTask(CDCSliderActivity.this) {
                protected PutResult subscribeTask(CspClient cspClient) {
                    return subscribeService(cspClient, this.getConfigValue(), serviceName);
                }

                @Override
                protected ApiResponse doAction(CspClient param) { 
                    return subscribeTask(param);
                }
            }.execute();
        } catch (Exception ex1) {
            Log2.warn("CDCSliderActivity", "onSubscribe()", ex1);
        }
    }

    /**
     * Uses the same payload form as onSubscribe. A bad payload is logged and ignored.
     */
    private void onUnsubscribe(String data) {
        try {
            final String serviceName = new JSONObject(data).getString(svcNameKey);
            
            new CDCBaseTask(CDCSliderActivity.this) {
                
                protected UpdateResult unsubscribeTask(CspClient cspClient) {
                    return unsubscribeService(cspClient, this.getConfigValue(), serviceName);
                }
                
                @Override
                protected ApiResponse doAction(CspClient param) {
                    return unsubscribeTask(param);
                }
            }.execute();
        } catch (Exception ex1) {
            Log2.warn("CDCSliderActivity", "onUnsubscribe()", ex1);
        }
    }

    /**
     * The reply goes to the page function named after the service. It sends "Unknown" for a null
     * response, the data when it is present, and the error message when the data is null and the
     * status is not success. When the data is null and the status is success, null is passed on,
     * and sendDataToJs reports that as empty. Unlike the other handlers, a bad payload here also
     * shows the error screen.
     */
    private void onGetData(String data) {
        try {
            final String serviceName = new JSONObject(data).getString(svcNameKey);
            
            new CDCBaseTask(CDCSliderActivity.this) {
                protected DataResponse getDataTask(CspClient cspClient) {
                    return (DataResponse) CdcServiceClient.getData(cspClient, this.getConfigValue(), serviceName);
                }
                @Override
                protected ApiResponse doAction(CspClient param) {
                    return getDataTask(param);
                }
                
                @Override
                protected void onTaskFinished(ApiResponse result) {
                    onResult((DataResponse) result);
                }
                
                protected void onResult(DataResponse response) {
                    String data = "Unknown";
                    if (response != null) {
                        data = response.getData();
                        if (data == null) {
                            if (!response.getStatus().isSuccess()) {
                                data = response.getError().getMessage();
                            }
                        }
                    }
                    if (Log2.isLoggable("CDCSliderActivity", Log.DEBUG)) {
                        Log2.debug("CDCSliderActivity", "getData() = " + data);
                    }
                    sendDataToJs(serviceName, data);
                }
                
            }.execute();
        } catch (Exception ex1) {
            Log2.warn("CDCSliderActivity", "onGetData()", ex1);
            showErrorScreen();
        }
    }
    
    /**
     * Needs all four keys, e.g. {"svcName":"s","value":"v","ttl":60,"actiontype":"a"}; missing any
     * one throws, and the call is only logged. org.json's getInt also accepts a numeric string
     * such as "60" for ttl.
     */
    private void onSetData(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            final String serviceName = jsonData.getString(svcNameKey);
            final String value = jsonData.getString(valueKey);
            final int ttl = jsonData.getInt(ttlKey);
            final String actionType = jsonData.getString(actionTypeKey);

            new CDCBaseTask(CDCSliderActivity.this) {
                protected StoreResult setDataTask(CspClient cspClient) {
                    return (StoreResult) CdcServiceClient.setData(cspClient, this.getConfigValue(), serviceName, value, "", ttl, actionType);
                }
                
                @Override
                protected ApiResponse doAction(CspClient param) {
                    return setDataTask(param);
                }
            }.execute();
        } catch (Exception ex1) {
            Log2.warn("CDCSliderActivity", "onSetData()", ex1);
        }
    }

    /**
     * Uses the same payload form as onSubscribe. The task's ClearResult is not sent back to the
     * page.
     */
    private void onResetTtl(String data) {
        try {
            final String serviceName = new JSONObject(data).getString(svcNameKey);

            new CDCBaseTask(CDCSliderActivity.this) {
                protected ClearResult resetTtlTask(CspClient cspClient) {
                    return (ClearResult) CdcServiceClient.resetTtl(cspClient, this.getConfigValue(), serviceName);
                }
                
                @Override
                protected ApiResponse doAction(CspClient param) {
                    return resetTtlTask(param);
                }
            }.execute();
        } catch (Exception ex1) {
            Log2.warn("CDCSliderActivity", "onResetTTL()", ex1);
        }
    }

    /**
     * The Class CDCWebViewClient will handles all the webview page error handling, 
     * and events.
     */
    public class CDCWebViewClient extends WebViewClient {
        /**
         * Holds the start time from onPageStarted. onPageFinished then overwrites it with the
         * elapsed time, e.g. a start at 1000 ms and a finish at 1450 ms logs 450.
         */
        long pageStartTime;
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageStartTime = System.currentTimeMillis() - pageStartTime;
            Log2.info("CDCSliderActivity", "CDC drawer loaded: " + url);
            Log2.info("CDCSliderActivity", "drawer loaded time: "  + pageStartTime);
            // Ending the loading state also picks the error or main screen, depending on whether
            // an error callback fired.
            showLoading(false);

        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log2.info("CDCSliderActivity", "CDC drawer started: " + url);
            pageStartTime = System.currentTimeMillis();
            super.onPageStarted(view, url, favicon);
            showLoading(true);

        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log2.info("CDCSliderActivity", "Error received : " + errorCode + " :" + description);
            CDCSliderActivity.this.reportException("Error received in webview: " + errorCode + " :" + description, 
                    "2007");
            hasLoadError = true;
            showLoading(false);
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            CDCSliderActivity.this.reportException("SSl Error received in wevbiew: " + error, 
                    "2008");
            hasLoadError = true;
            showLoading(false);
            Log2.info("CDCSliderActivity", "SSl Error received: "   + error);
        }
    }
    
    /**
     * The Class CDCWebChromeClient is responsible for handling all javascript /
     * native call functionalities
     */
    public class CDCWebChromeClient extends WebChromeClient {
        /**
         * The page calls prompt(method, data): message carries the handler name and defaultValue
         * carries the JSON payload. Cancelling the result and returning true means no dialog is
         * shown and the page's prompt() gets no value back. Calls from pages outside the
         * configured origin are logged and dropped.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                String defaultValue, JsPromptResult result) {
            super.onJsPrompt(view, url, message, defaultValue, result);
            result.cancel();
            if (isConfiguredOrigin(url)) {
                onJsCall(message, defaultValue);
            } else {
                Log2.warn("CDCSliderActivity", "Ignoring js call from " + url);
            }
            return true;
        }
    }

    /**
     * Tells whether the given page url has the same scheme, host and port as
     * the configured platform url.
     */
    private boolean isConfiguredOrigin(String url) {
        // With no page URL, or no configured URL, every call is refused.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(configUrl)) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(configUrl);
        // Scheme and host are compared without regard to case, and ports must match exactly.
        // Uri.getPort returns -1 when none is written, so a page with an explicit :443 fails
        // against a configured URL with no port, even with the same scheme and host.
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getPort() == base.getPort();
    }

    /**
     * Dispatches a call made from the page's javascript, by method name, to the
     * matching native handler.
     */
    private void onJsCall(String method, String data) {
        // The payload is logged only at debug level.
        if (Log2.isLoggable("CDCSliderActivity", Log.DEBUG)) {
            Log2.debug("CDCSliderActivity", "onJsCall(" + method + ", " + data
                    + ")");
        }

        // Method names match without regard to case, and unknown names are ignored. "reportevent"
        // passes the raw payload on as a log event, without parsing it.
        if ("close".equalsIgnoreCase(method)) {
            closeDrawer();
        } else if ("clearhistory".equalsIgnoreCase(method)) {
            clearWebHistory();
        } else if ("getdata".equalsIgnoreCase(method)) {
            onGetData(data);
        } else if ("setdata".equalsIgnoreCase(method)) {
            onSetData(data);
        } else if ("resetttl".equalsIgnoreCase(method)) {
            onResetTtl(data);
        } else if ("subscribe".equalsIgnoreCase(method)) {
            onSubscribe(data);
        } else if ("unsubscribe".equalsIgnoreCase(method)) {
            onUnsubscribe(data);
        } else if ("reportevent".equalsIgnoreCase(method)) {
            CDCEventReporter.reportEvent(this, CSPReportEventTask.EventType.log, data);
        }
    }

    /**
     * The WebView is hidden while a page loads. When loading ends, the loading layout is hidden
     * and hasLoadError decides between the error screen and the main screen.
     */
    private void showLoading(boolean show) {
        LinearLayout loadingLayout = (LinearLayout) this
                .findViewById(ResourceIds.IdRes.loading);
        if (show) {
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);
            if (hasLoadError) {
                showErrorScreen();
            } else {
                showMainScreen();
            }
        }
    }

    private String buildBaseUrl() {
        // Returns "" when no platform URL is configured. Otherwise the query string is appended
        // with no separator added, so the configured value is followed directly by "clientid=".
        return TextUtils.isEmpty(ConfigManager.getInstance(CDCSliderActivity.this).getStringConfig(
                ConfigManager.Configuration.CDC_PLATFORM_URL)) ? "" : ConfigManager.getInstance(
                        CDCSliderActivity.this).getStringConfig(ConfigManager.Configuration.CDC_PLATFORM_URL) + buildQueryString();
    }

    private void configureWebView() {
        webView.setVerticalScrollBarEnabled(true);
        // On API 14 and up, pages are cached in the app's cache directory with a limit of
        // 5*1024*1024*2 = 10,485,760 bytes and served from cache when present. Older versions
        // never use the cache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            String path = getCacheDir().getAbsolutePath();
            webView.getSettings().setAppCachePath(path);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setAppCacheMaxSize(5 * 1024 * 1024 * 2);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // JavaScript must be on for the prompt-based bridge and for the javascript: calls from
        // sendDataToJs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new CDCWebViewClient());
        webView.setWebChromeClient(new CDCWebChromeClient());
        // setAcceptThirdPartyCookies exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * Called from a task completion callback, so the load is posted to the UI thread. It is
     * skipped once the activity is finishing.
     */
    private void loadConfiguredUrl() {
        runOnUiThread(new Runnable() {
            public void run() {
                if(!isFinishing()){
                    if (TextUtils.isEmpty(configUrl)) {
                        showErrorScreen();
                        reportException("Config url empty", 
                                "2010");
                    } else {
                        loadUrl(configUrl);
                    }
                }
            }
        });
    }

    /**
     * Used both for the page itself and for javascript: calls into it. A null WebView or any
     * exception shows the error screen and reports 2009.
     */
    private void loadUrl(String url) {
        try {
            if (webView != null) {
                webView.loadUrl(url);
            } else {
                showErrorScreen();
                reportException("Webview is null", 
                        "2009");
            }
        } catch (Exception ex) {
            showErrorScreen();
            reportException("Exception in loadurl for webview", 
                    "2009");
        }
    }

    private void showErrorScreen() {
        // Reports the screen view and an error event before switching layouts.
        reportScreen("Cross Device Console - Error Screen");
        ensureRebuildTask();
        LinearLayout errorLayout = (LinearLayout) findViewById(ResourceIds.IdRes.error_page);
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void showMainScreen() {
        reportScreen("Cross Device Console - Main Screen");
        // Only the WebView is made visible here; the loading layout was already hidden by
        // showLoading.
        webView.setVisibility(View.VISIBLE);
    }

    private String buildQueryString() {
        // Reads the account values that form the query string.
        String clientId = PolicyManager.getInstance2(appContext).initDefaults();
        String appId = ConfigManager.getInstance(appContext).getAppId();
        String lang = CSPUtility.getCulture();
        String affId = CommonPhoneUtils.getAffiliateId(appContext);
        String accountId = PolicyManager.getInstance2(appContext).getAccountId();
        String cid = "TBD";
        String pkg = CSPUtility.getPackageId(appContext);
        String pKey = PolicyManager.getInstance2(appContext).getPKey();
        // pKey is form-encoded with URLEncoder, where a space becomes '+', while email goes
        // through Uri.encode, where a space becomes %20. All other values are appended unencoded.
        pKey =  URLEncoder.encode(pKey);
        String email = StateManager.getInstance(CDCSliderActivity.this).getUserEmail();

        // Builds
        // clientid=..&appId=..&email=..&culture=..&affid=..&cid=..&accTd=..&pKey=..&pkgid=..&callertype=mms
        // in that fixed order, with no leading '?'.
        StringBuilder url = new StringBuilder();
        url.append("clientid=");
        url.append(clientId);
        url.append("&");
        url.append("appId=");
        url.append(appId);
        url.append("&");
        url.append("email=");
        url.append(Uri.encode(email));
        url.append("&");
        url.append("culture=");
        url.append(lang);
        url.append("&");
        url.append("affid=");
        url.append(affId);
        url.append("&");
        url.append("cid=");
        url.append(cid);
        url.append("&");
        url.append("accTd=");
        url.append(accountId);
        url.append("&");
        url.append("pKey=");
        url.append(pKey);
        url.append("&");
        url.append("pkgid=");
        url.append(pkg);
        url.append("&");
        url.append("callertype=");
        url.append("mms");

        // the query carries the user's e-mail and key, so its content is not logged
        Log2.debug("CDCSliderActivity", "appended url built");
        return url.toString();
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Pausing ends any selection mode and pauses the WebView, then finishes the activity, so
     * leaving the screen always closes it. WebView.onPause became public API in API 11, so older
     * versions reach it through MethodInvoker, and any failure there is only logged.
     */
    @Override
    public void onPause() {
        super.onPause();
        finishActionMode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        } else {
            try {
                MethodInvoker.invokeVirtual(webView, "onPause", null);
            } catch (Exception ex) {
                Log2.warn("CDCSliderActivity", "onPause()", ex);
            }
        }
        finish();
    }

    @Override
    public void onResume() {
        // Mirrors onPause: older API levels resume the WebView through MethodInvoker.
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        } else {
            try {
                MethodInvoker.invokeVirtual(webView, "onResume", null);
            } catch (Exception ex) {
                Log2.warn("CDCSliderActivity", "onResume()", ex);
            }
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        this.actionMode = mode;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        actionMode = null;
    }

    /**
     * Sends the error-screen event only when the report manager is available; otherwise it does
     * nothing. It is called from showErrorScreen.
     */
    public void ensureRebuildTask() {
        ReportManager2 reportManager = new ReportManagerDelegate(appContext);
        if (reportManager.isAvailable2()) {
            Report report = ReportBuilder.create("event");
            report.putField("event", "cross_device_console_error");
            report.putField("category", "Cross Device Console");
            report.putField("action", "Error");
            report.putField("feature", "Cross Device Console");
            report.putField("screen", "Cross Device Console - Error Screen");
            report.putField("interactive", "true");
            reportManager.report2(report);
            Log2.debug("CDCSliderActivity", "reportEventGenError");
        }
    }

    /**
     * Sends a screen report when reporting is available; otherwise nothing is sent.
     */
    public void reportScreen(String screenName) {
        ReportManager2 reportManager = new ReportManagerDelegate(appContext);
        if (reportManager.isAvailable2()) {
            Report report = ReportBuilder.create("screen");
            report.putField("feature", "Cross Device Console");
            report.putField("screen", screenName);
            report.putField("userInitiated", "true");
            reportManager.report2(report);
            Log2.debug("CDCSliderActivity", "reportScreen: " + screenName);
        }
    }

    private void reportGenAppEvent(String data) {
        // Only the event name is filled in; the remaining fields are passed as empty strings.
        CDCEventReporter.reportTypedEvent(appContext, CSPReportEventTask.EventType.genappevent, data, "", "", "", "");
    }

    /**
     * Names of the services currently subscribed. Every access synchronizes on this set because
     * tasks touch it from background threads. As a set, it makes a repeated subscribe or
     * unsubscribe do nothing.
     */
    private Set<String> pendingServices = new HashSet<String>();
}
