package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenrivio.fragment.FragmentWrapper;

/**
 * A group shown as tabs: the layout holds a TabHost (android:id/tabhost, tabs, tabcontent) whose
 * content holds one nested fragment per tab, with the TabInfo's contentId as its id. initTabs
 * sets the tabs, initDefaultTab the tab shown first (currentTabTag).
 */
public class TabFragment extends GroupFragment implements TabHost.OnTabChangeListener {

    /**
     * A tab: its position, tag, title and the id of its nested fragment; indicator, when set,
     * is the tab's own view (titleView the title in it).
     */
    public static class TabInfo {
        public final int index;
        public final String tag;
        public final int titleResId;
        public final int contentId;
        public View indicator = null;
        public TextView titleView = null;

        public TabInfo(int index, String tag, int titleResId, int contentId) {
            this.index = index;
            this.tag = tag;
            this.titleResId = titleResId;
            this.contentId = contentId;
        }
    }

    protected TabInfo[] tabs = new TabInfo[0];

    protected TabHost tabHost = null;

    protected String currentTabTag = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTabs();
        if (savedInstanceState != null) {
            currentTabTag = savedInstanceState.getString("tab:current");
        }
        if (currentTabTag == null) {
            initDefaultTab(getActivity());
        }
    }

    /**
     * Sets tabs.
     */
    protected void initTabs() {
    }

    /**
     * Sets currentTabTag; the default is the first tab.
     */
    protected void initDefaultTab(Context context) {
        if (tabs.length > 0) {
            currentTabTag = tabs[0].tag;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        if (tabHost == null) {
            return;
        }
        tabHost.setup();
        for (TabInfo tab : tabs) {
            TabHost.TabSpec spec = tabHost.newTabSpec(tab.tag).setContent(tab.contentId);
            if (tab.indicator != null) {
                spec.setIndicator(tab.indicator);
            } else {
                spec.setIndicator(getText(tab.titleResId));
            }
            tabHost.addTab(spec);
        }
        if (currentTabTag != null) {
            tabHost.setCurrentTabByTag(currentTabTag);
        }
        tabHost.setOnTabChangedListener(this);
    }

    @Override
    public void onTabChanged(String tabId) {
        currentTabTag = tabId;
    }

    @Override
    protected void onItemAdded(FragmentWrapper wrapper) {
        super.onItemAdded(wrapper);
        onTabFragmentCreated(wrapper);
    }

    /**
     * Called for each tab's fragment as it is created.
     */
    protected void onTabFragmentCreated(FragmentWrapper fragmentWrapper) {
    }

    /**
     * The fragment of the current tab, or null.
     */
    public FragmentWrapper getCurrentTabFragment() {
        for (TabInfo tab : tabs) {
            if (tab.tag.equals(currentTabTag)) {
                for (int i = 0; i < getItemCount(); i++) {
                    if (getItem(i).getFragmentId() == tab.contentId) {
                        return getItem(i);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab:current", currentTabTag);
    }
}
