/*
 * Describes content to be rated by its URL and its content type.
 */
package com.zenrivio.android.gti;

public interface GtiContent {
    String getUrl();

    GtiContentType getContentType();
}
