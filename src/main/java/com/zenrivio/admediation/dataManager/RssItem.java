package com.zenrivio.admediation.dataManager;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One article of a tech news feed, as cached per source.
 */
public class RssItem implements Serializable {

    private String title;
    private String imageUrl;
    private String articleLink;
    private String publishedTime;
    private String logoUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLink() {
        return articleLink;
    }

    public void setArticleLink(String articleLink) {
        this.articleLink = articleLink;
    }

    public void setPublishedTime(String publishedTime) {
        this.publishedTime = publishedTime;
    }

    public String getSourceLogo() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * An item without a title or a link to open cannot be listed.
     */
    public boolean isInvalid() {
        return TextUtils.isEmpty(title) || TextUtils.isEmpty(articleLink);
    }
}
