/*
 * Hosts two tabs, risky apps and all apps, and opens the risky tab only when the manager reports
 * at least one risky app. Each time the tab actually changes, and when the default tab is chosen,
 * a screen report is sent. When the privacy state changes, the risky tab title is redrawn with the
 * current count on the UI thread. When a tab fragment is created, a SyncedFragment is linked to
 * the current tab's fragment if that fragment is its listener.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.fragment.FragmentWrapper;
import com.zenrivio.fragment.toolkit.TabFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;

import java.util.List;

public class AppFragmentTabs extends TabFragment implements TabHost.OnTabChangeListener, AppPrivacyManager.PrivacyListener {

    /**
     * Reads the static loading flag of the fragment class behind the current tab; any other tag
     * counts as not loading. currentTabTag must be set.
     */
    public boolean isCurrentListLoading() {
        if (currentTabTag.equals("RiskyAppTab"))
            return RiskyAppListFragment.isLoading();

        if (currentTabTag.equals("AllAppTab"))
            return AllAppListFragment.isLoading();

        return false;
    }
    
    @Override
    protected void initTabs() {
        super.initTabs();
        // Index 0 is the risky tab and index 1 the all-apps tab; the tags are the strings compared
        // in isCurrentListLoading and onTabChanged.
        tabs = new TabFragment.TabInfo[] {
            new TabFragment.TabInfo(0, "RiskyAppTab", ResourceIds.StringRes.ap_tab_risky_app, ResourceIds.IdRes.tab_risky_app),
            new TabFragment.TabInfo(1, "AllAppTab", ResourceIds.StringRes.ap_tab_all_app, ResourceIds.IdRes.tab_all_app)
        };
    }
    
    /**
     * Only tab index 0 shows a count. Its indicator is inflated once, using the tabs widget as the
     * layout parent without attaching it. With a count of 3 the title becomes the tab label
     * followed by " (3)".
     */
    private void updateTabTitles() {
        Activity act = getActivity();
        if (act != null) {
            for (TabInfo elm : tabs) {
                if (elm.index == 0) {
                    if (elm.indicator == null) {
                        elm.indicator = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(ResourceIds.LayoutRes.tab_indicator, (ViewGroup)getView().findViewById(android.R.id.tabs), false);
                    }
                    elm.titleView = (TextView)elm.indicator.findViewById(ResourceIds.IdRes.title);

                    int count = AppPrivacyManager.getInstance(act).getRiskyAppCount();
                    elm.titleView.setText(act.getString(elm.titleResId) + " (" + count + ")");
                }
            }
        }
    }

    /**
     * Sends an "Privacy - Data Exposure - All" screen report marked user-initiated, only when the
     * report manager is available.
     */
    private void reportAllListScreen(Context ctx) {
        ReportManager2 reportManager = new ReportManagerDelegate(getActivity().getApplicationContext());
        if (reportManager.isAvailable2()) {

            Report report = ReportBuilder.create("screen");
            report.putField("screen", "Privacy - Data Exposure - All");
            report.putField("feature", "Privacy");
            report.putField("userInitiated", "true");
            reportManager.report2(report);
            Log2.debug("REPORT", "reportScreenPrivacyAllListReport");
        }
    }

    /**
     * Same as reportAllListScreen, but for the alerts (risky) screen name.
     */
    private void reportAlertListScreen(Context ctx) {
        ReportManager2 reportManager = new ReportManagerDelegate(getActivity().getApplicationContext());
        if (reportManager.isAvailable2()) {
            
            Report report = ReportBuilder.create("screen");
            report.putField("screen", "Privacy - Data Exposure - Alerts");
            report.putField("feature", "Privacy");
            report.putField("userInitiated", "true");
            reportManager.report2(report);
            Log2.debug("REPORT", "reportScreenPrivacyAlertListReport");       

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // The listener is added only once the manager is initialized, but onPause removes it
        // without that check.
        if (AppPrivacyManager.isInitialized(getActivity())) {
            AppPrivacyManager.getInstance(getActivity()).addListener(this);
        }
    }
    
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        layoutResId = ResourceIds.LayoutRes.ap_app_fragment_tabs;
    }
    
    @Override
    protected void initDefaultTab(Context ctx) {
        super.initDefaultTab(ctx);
        
        // The risky count decides the first tab. For example, with a count of 2 the risky tab
        // opens and an alerts report is sent; with 0 the all-apps tab opens and an all-list report
        // is sent.
        int UIMode = AppPrivacyManager.getInstance(ctx).getRiskyAppCount();
        int defIndex = 1;
        if (UIMode > 0) {
            defIndex = 0;
            reportAlertListScreen(ctx);
        }
        else {
            reportAllListScreen(ctx);
        }
        
        currentTabTag = tabs[defIndex].tag;
    }
    
    @Override
    protected void onTabFragmentCreated(FragmentWrapper fragmentWrapper) {
        super.onTabFragmentCreated(fragmentWrapper);

        FragmentWrapper currFragmentWrapper = getCurrentTabFragment();
        // Links the two fragments only when the current tab's fragment is a
        // SyncedFragment.Listener and the new one is a SyncedFragment.
        if (currFragmentWrapper != null && currFragmentWrapper.getFragment() instanceof SyncedFragment.Listener &&
                fragmentWrapper != null && fragmentWrapper.getFragment() instanceof SyncedFragment) {
            ((SyncedFragment)fragmentWrapper.getFragment()).setListener(
                    (SyncedFragment.Listener)currFragmentWrapper.getFragment());
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        AppPrivacyManager.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public void onTabChanged(String tabId) {
        // The old tag is saved before super.onTabChanged updates currentTabTag, so selecting the
        // same tab again sends no report.
        String currentTab = currentTabTag;
        super.onTabChanged(tabId);

        if (!currentTab.equals(currentTabTag)) {
            if ("RiskyAppTab".equals(currentTabTag)) {
                reportAlertListScreen(getContext());
            } else if ("AllAppTab".equals(currentTabTag)) {
                reportAllListScreen(getContext());
            }
        }
    }
    
    @Override
    public void onPrivacyStateChanged(int type) {
        // Only bit 2 matters; for example, type 3 gives 3 & 2 = 2, so the title is refreshed,
        // while type 1 gives 0 and nothing happens. The refresh is posted because the notification
        // may arrive off the UI thread.
        if ((type & 2) != 0) {
            Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTabTitles();
                    }
                });
            }
        }
    }

    @Override
    public void onItemsChanged(List<String> pkgNames) {
        
    }

    @Override
    public void onItemsRemoved(List<String> pkgNames) {
        
    }
}
