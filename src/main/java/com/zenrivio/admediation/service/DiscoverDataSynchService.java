package com.zenrivio.admediation.service;

import android.app.IntentService;
import android.content.Intent;

import com.zenrivio.admediation.dataManager.DiscoveryPageCallback;
import com.zenrivio.admediation.dataManager.DiscoverypageData;
import com.zenrivio.admediation.feed.NewsFeedFetcher;
import com.zenrivio.admediation.feed.OfferLoader;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;

import java.util.ArrayList;

/**
 * Fetches the Discover feeds and caches them per source: each configured news source from the
 * news API ("news_api_url" followed by the source id), and each tech news feed of "techNews_urls".
 */
public class DiscoverDataSynchService extends IntentService implements DiscoveryPageCallback {

    public DiscoverDataSynchService() {
        super("DiscoverDataSynchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String newsApiUrl = ConfigurationRegistry.getConfigLoader().getString("news_api_url");
        for (String source : AdUtils.loadSourceWeights(this, "newsAPI_sources").keySet()) {
            NewsFeedFetcher fetcher = new NewsFeedFetcher(this, newsApiUrl + source, source);
            fetcher.setRepository(this);
            fetcher.run();
        }
        new OfferLoader(this).loadOffers("techNews_urls");
    }

    /**
     * The fetcher has already cached the pages under their source.
     */
    @Override
    public void onPagesLoaded(ArrayList<DiscoverypageData> pages, String eventType) {
    }
}
