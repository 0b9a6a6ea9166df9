package com.zenrivio.admediation.dataManager;

import android.graphics.Bitmap;

import com.facebook.ads.NativeAd;

import java.io.Serializable;

/**
 * One row of the Discover page: itemType 0 is a news article, 1 and 3 an RSS item, 2 a Facebook
 * native ad. The bitmap and the ad are not cached with the row.
 */
public class DiscoverypageData implements Serializable {

    public int itemType;
    public String title;
    public String subTitle;
    public String url;
    public String urlToImage;
    public String SourceId;
    public RssItem rssItem;
    /** -1 while the ad loads, 1 when it is to be hidden. */
    public int fbAdLoadStatus;
    public transient Bitmap bitmap;
    public transient NativeAd ad;
}
