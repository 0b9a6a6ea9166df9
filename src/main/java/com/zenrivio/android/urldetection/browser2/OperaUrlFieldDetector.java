/*
 * Extracts the current URL from Opera and Opera Mini accessibility events. getUrlFromEvent filters
 * events, delegates node matching to the inherited getUrlFromSource, and blanks the URL of a
 * focused, clearable field. getUrlViewIds lists the address-bar view ids of both Opera packages.
 */
package com.zenrivio.android.urldetection.browser2;

import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrivio.android.urldetection.browser.BaseBrowser;

import java.util.ArrayList;
import java.util.List;

public class OperaUrlFieldDetector extends AccessibilityURLDetector {

    public OperaUrlFieldDetector(Context context, BaseBrowser browser) {
        super(context, browser);
    }

    @Override
    public UrlMatch getUrlFromEvent(AccessibilityEvent event) {
        UrlMatch urlMatch = null;
        AccessibilityNodeInfo source = event.getSource();
        if (source != null) {
            try {
                // Only window-state changes or nodes with text are examined. Any other event falls
                // through and returns null.
                if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
                        !TextUtils.isEmpty(source.getText())) {
                    UrlMatch sourceMatch = getUrlFromSource(source);
                    if (sourceMatch != null && !TextUtils.isEmpty(sourceMatch.url)) {
                        // A clearable (focused) field is not reported with its text
                        if (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED != event.getEventType() &&
                                (source.getActions() & AccessibilityNodeInfo.ACTION_CLEAR_FOCUS) != 0) {
                            // Keeps the match's mode but empties the URL, so the caller learns
                            // which field matched without getting its text. A window-state change
                            // skips this branch and reports the full match.
                            urlMatch = new UrlMatch(sourceMatch.mode, "");
                        } else {
                            urlMatch = sourceMatch;
                        }
                        return urlMatch;
                    }
                }
            } finally {
                // Runs on every path, including the early return above, so the source node is
                // always recycled. Errors from recycling are swallowed so they cannot replace the
                // result.
                try {
                    source.recycle();
                } catch (Exception ignored) {
                }
            }
        }
        // Null here means there was no source, the event was filtered out, or no URL was found.
        return urlMatch;
    }

    @Override
    public List<String> getUrlViewIds() {
        List<String> urlViewIds = new ArrayList<>();
        urlViewIds.add("com.opera.android:id/url_field");
        urlViewIds.add("com.opera.mini.native:id/url_field");
        return urlViewIds;
    }
}
