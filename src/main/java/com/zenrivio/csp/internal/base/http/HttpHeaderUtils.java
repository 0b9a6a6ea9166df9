package com.zenrivio.csp.internal.base.http;

import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class HttpHeaderUtils.
 */
public class HttpHeaderUtils {
    private static final String logTag = HttpHeaderUtils.class.getSimpleName();
    /**
     * Extracts ETag header from response
     * 
     * @param headers the response headers
     * @return the ETag header
     */
    public static String getEtag(Map<String, List<String>> headers) {
        // Returns "" rather than null when there are no headers or no ETag.
        String result = "";
        if (headers != null) {
            // Header names are case-insensitive, so lookups use lowercased keys.
            HashMap<String, List<String>> newHeaders = toLowerCaseKeys(headers);
            if (newHeaders.containsKey("etag")) {
                List<String> etagList = newHeaders.get("etag");
                if (etagList != null && etagList.size() >= 1) {
                    // Only the first ETag value is used, trimmed of whitespace.
                    result = etagList.get(0).trim();
                }
            }
        }
        return result;
    }

    /**
     * Extract ttl.
     * 
     * @param headers the headers
     * @return the long
     */
    public static long extractTtl(Map<String, List<String>> headers) {
        // -1 means no usable max-age was found.
        long ttl = -1;
        if (headers != null) {
            HashMap<String, List<String>> newHeaders = toLowerCaseKeys(headers);
            if (newHeaders.containsKey("cache-control")) {
                List<String> cacheControlList = newHeaders.get("cache-control");
                for (String cacheControl : cacheControlList) {
                    String lowerOne = cacheControl.toLowerCase();
                    if (lowerOne.contains("max-age=")) {
                        // The header value is split on "," and the max-age directive is split on "=".
                        // "public, max-age=3600" gives 3600 and "max-age=60, s-maxage=30" gives 60.
                        // If the parse fails the next value is tried.
                        for (String option : lowerOne.split(",")) {
                            String[] options = option.trim().split("=");
                            if (options != null && options.length == 2 && options[0].trim().equals("max-age")) {
                                try {
                                    return Long.valueOf(options[1].trim());
                                } catch (Exception e) {
                                    LogManager
                                            .debug(logTag, "extractTTLFromResponseHeader - NumberFormatException occurred.");
                                }
                            }
                        }
                    }
                }
            }
        }
        return ttl;
    }

    /**
     * changes header keys to lowercase.
     * 
     * @param headers the headers to change
     * @return the header in lowercase
     */
    @SuppressWarnings("rawtypes")
    private static HashMap toLowerCaseKeys(Map<String, List<String>> headers) {
        HashMap<String, List<String>> lowerCaseHeaders = new HashMap<String, List<String>>();

        if (headers == null || headers.size() == 0) {
            return lowerCaseHeaders;
        }

        Set headerSet = headers.entrySet();
        Iterator k = headerSet.iterator();

        while (k.hasNext()) {
            Map.Entry entry = (Map.Entry) k.next();
            // HttpURLConnection lists the status line under a null key, and that entry is dropped
            // here.
            if (entry != null && entry.getKey() != null) {
                String key = (String) entry.getKey();
                // When names differ only by case, the entry iterated last wins.
                lowerCaseHeaders.put(key.toLowerCase(), (List<String>) entry.getValue());
            }
        }

        return lowerCaseHeaders;
    }
}
