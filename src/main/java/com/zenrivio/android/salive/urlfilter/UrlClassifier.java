/*
 * Maps a url to an int that selects how white-list entries are matched against it.
 */
package com.zenrivio.android.salive.urlfilter;

public interface UrlClassifier {
    int classify(String url);
}
