/*
 * Keeps a process-wide, time-limited white list of hosts and urls, each stamped with the time it
 * was added or last matched. Entries arrive through handleUri or addUrl, which keep the url whole
 * or reduce it to its host depending on the classifier. isWhiteListed first drops entries older
 * than the timeout, then matches the url against each remaining key, and a match refreshes that
 * key's stamp. All map access goes through the static lock object.
 */
package com.zenrivio.android.salive.urlfilter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.gti.storage.GtiStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WhiteList {
    /**
     * Key is a host or url pattern; value is the time in milliseconds it was added or last
     * matched, which purgeExpired compares against timeoutMillis.
     */
    private final Map<String, Long> whiteListEntries = new HashMap<String, Long>();

    private static Object lock = new Object();

    @SuppressLint("StaticFieldLeak")
    private static WhiteList instance = null;

    /**
     * Read once, on the first getInstance, from the whitelisting_timeout setting, with a default
     * of 180000 ms (three minutes).
     */
    private static long timeoutMillis = 0;

    private UrlClassifier classifier = null;

    private WhiteList(Context context) {
        if (classifier == null) {
            // The default classifier answers PATTERN_PREFIX (value 1) for every url, so
            // isWhiteListed takes its prefix branch and addUrl stores hosts.
            classifier = new UrlClassifier() {
                @Override
                public int classify(String url) {
                    return PatternMatcher.PATTERN_PREFIX;
                }
            };
        }
    }

    public static synchronized WhiteList getInstance(Context context) {
        if (instance == null) {
            instance = new WhiteList(context);
            timeoutMillis = ((GtiStorage) (new StorageManagerDelegate(context)
                    .getStorage("gti.storage"))).getInt("whitelisting_timeout", 180000);
        }

        return instance;
    }

    /**
     * Builds an Android PatternMatcher of the given type and re-stamps the entry on a match.
     * isWhiteListed calls this while iterating the map, and because the key already exists the put
     * only replaces its value, leaving the iterator usable.
     */
    private boolean matchPattern(String url, String whiteListEntry, int classifier) {
        boolean result = false;
        PatternMatcher matcher = new PatternMatcher(whiteListEntry, classifier);

        if (matcher.match(url)) {
            result = true;
            synchronized (lock) {
                whiteListEntries.put(whiteListEntry, System.currentTimeMillis());
            }
        }

        return result;
    }

    private void purgeExpired() {
        Iterator<Map.Entry<String, Long>> iterator;
        long timestamp;

        synchronized (lock) {
            iterator = whiteListEntries.entrySet().iterator();
            while (iterator.hasNext()) {
                timestamp = iterator.next().getValue();
                // An entry is removed once its age reaches the timeout: with 180000 ms, an entry
                // stamped at t is gone on any call from t+180000 on.
                if (((System.currentTimeMillis() - timestamp) >= timeoutMillis)) {
                    iterator.remove();
                }
            }
        }
    }

    public UrlClassifier getClassifier(){
        return classifier ;
    }

    public String getUriParameter(Uri uri, String parameter) {
        String parameterValue = null;
        if (uri != null && !TextUtils.isEmpty(parameter)) {
            try {
                // getQueryParameter throws UnsupportedOperationException for opaque uris such as
                // mailto:x; that case yields null, like a missing parameter.
                parameterValue = uri.getQueryParameter(parameter);
            } catch (UnsupportedOperationException ex) {
            }
        }
        return parameterValue;
    }

    public void handleUri(Uri uri) {
        if (uri != null) {
            String url = getUriParameter(uri, "url");
            addUrl(url);
        }
    }

    public boolean isWhiteListed(String url) {
        boolean result = false;
        Map.Entry<String, Long> whiteListEntry;
        String key;
        long timeStamp;

        purgeExpired();

        synchronized (lock) {
            Iterator<Map.Entry<String, Long>> iterator = whiteListEntries.entrySet().iterator();

            while (iterator.hasNext()) {
                whiteListEntry = iterator.next();
                key = whiteListEntry.getKey();
                if (Log2.isLoggable("WhiteListingUtils", Log.DEBUG)) {
                    Log2.debug("WhiteListingUtils", "white list item  : " + key);
                }
                if (!TextUtils.isEmpty(key)) {
                    if (classifier.classify(url) == 1) {
                        String cleanUrl = url.replaceFirst("^(https://|http://)", "");
                        if (cleanUrl.startsWith("www.")) {
                            cleanUrl = cleanUrl.replaceFirst("www.", "");
                        }
                        result = matchPattern(cleanUrl, key, PatternMatcher.PATTERN_PREFIX);
                    } else if (classifier.classify(url) == 0) {
                        result = matchPattern(url, key, PatternMatcher.PATTERN_LITERAL);
                    } else if (classifier.classify(url) == 2) {
                        result = matchPattern(url, key, PatternMatcher.PATTERN_SIMPLE_GLOB);
                    }
                }
                // result is overwritten for each key, so the loop must stop at the first match or
                // a later key would reset it to false.
                if (result) {
                    break;
                }
            }
        }

        if (Log2.isLoggable("WhiteListingUtils", Log.DEBUG)) {
            Log2.debug("WhiteListingUtils", url + " " + "in white list ? : " + result);
        }

        return result;
    }

    public void addEntry(String domain) {
        if (!TextUtils.isEmpty(domain)) {
            if (domain.startsWith("www.")) {
                domain = domain.replaceFirst("www.", "");
            }
            synchronized (lock) {
                whiteListEntries.put(domain, System.currentTimeMillis());
            }
        }
    }

    public void addUrl(String url){
        if (!TextUtils.isEmpty(url)) {
            // getHost returns null for a url without a scheme such as example.com; addEntry
            // ignores null and empty values, so nothing is stored then.
            String hostName = Uri.parse(url).getHost();
            WhiteList whiteList = instance;
            UrlClassifier classifier = whiteList.getClassifier();
            if (classifier != null) {
                switch (classifier.classify(url)) {
                    // Literal urls are stored whole, prefix urls are reduced to their host, and
                    // any other type adds nothing.
                    case PatternMatcher.PATTERN_LITERAL:
                        whiteList.addEntry(url);
                        break;
                    case PatternMatcher.PATTERN_PREFIX:
                        whiteList.addEntry(hostName);
                        break;
                    default:
                }
            }
        }
    }
}
