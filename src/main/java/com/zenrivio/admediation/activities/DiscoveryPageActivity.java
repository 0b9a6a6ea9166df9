package com.zenrivio.admediation.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.zenrivio.admediation.R;
import com.zenrivio.admediation.analytics.GeneralAnalytics;
import com.zenrivio.admediation.dataManager.DiscoverypageData;
import com.zenrivio.admediation.dataManager.RssItem;
import com.zenrivio.admediation.discovery.DiscoverAdapter;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.manager.PreferenceStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The Discover page: lists the cached news articles and tech news items of the configured
 * sources; a tap opens the article in a custom tab.
 */
public class DiscoveryPageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discovery_page);
        String category = getIntent().getStringExtra("category");
        setTitle(getIntent().getStringExtra("offers/"));

        GeneralAnalytics analytics = new GeneralAnalytics(GeneralAnalytics.GeneralAnalyticsAction.DISCOVERGYPAGE);
        analytics.setPlacementId("discoverypage");
        analytics.setReference(category);
        analytics.trackAction();

        RecyclerView list = (RecyclerView) findViewById(R.id.discovery_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new DiscoverAdapter(this, loadItems(), category));
    }

    private ArrayList<DiscoverypageData> loadItems() {
        ArrayList<DiscoverypageData> items = new ArrayList<>();
        PreferenceStore preferences = ConfigurationRegistry.getPreferences();
        for (String source : preferences.getStringSet("configured_news_sources", new HashSet<String>())) {
            Object pages = AdUtils.loadObject(this, source);
            if (pages != null) {
                items.addAll((List<DiscoverypageData>) pages);
            }
        }
        for (String source : preferences.getStringSet("configured_tech_sources", new HashSet<String>())) {
            Object rssItems = AdUtils.loadObject(this, source);
            if (rssItems != null) {
                for (RssItem rssItem : (List<RssItem>) rssItems) {
                    DiscoverypageData item = new DiscoverypageData();
                    item.itemType = 3;
                    item.rssItem = rssItem;
                    items.add(item);
                }
            }
        }
        return items;
    }
}
