package com.zenrivio.android.salive;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.browser.SiteAdvisorLog;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.gti.GtiRating;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static class for managing the lookup of urls in the EList and the GList.
 */
public class LookupCache {

  /**
   * The lists' configuration; GList reads oemGList from it.
   */
  protected static AtomicReference<SDKConfiguration> configRef =
      new AtomicReference<SDKConfiguration>(new SDKConfiguration());

  private static LookupCache instance = null;

  protected LookupCache() {}

  /**
   * Looks the url up in the EList and then in the GList
   * 
   * @param context The context used to load the lists
   * @param url The url to check for
   * @return A GtiRating if the url is listed otherwise null
   */
  public static GtiRating lookup(Context context, String url) {
    ParsedUrl uri = null;
	  
    // Creates the instance only once a configuration exists; the lookup itself does not use the
    // instance.
    initialize();
    try {
      // Lowercased to match the lowercased list entries. A null or malformed url is caught and
      // gives null.
      uri = new ParsedUrl(url.toLowerCase());
    } catch (Exception ex) {
      if (Log2.isLoggable("Cache", Log.ERROR)) {
        SiteAdvisorLog.logWarning("Error while attempting cache lookup for url:" + url, ex);
      }
      return null;
    }
    // EList is checked first, so its rating takes precedence over a GList match.
    GtiRating rating = EList.getInstance(context).lookup(uri);
    if (rating == null) {
      rating = GList.lookup(context, uri);
    }

    return rating;
  }

  protected static synchronized void initialize() {
    if ((configRef.get() != null) && (instance == null)) {
        instance = new LookupCache();
    }
  }

    /**
     * Helper class to parse the url, for quicker lookup
     */
    protected static class ParsedUrl {
        protected URI uri;
        protected final String host;
        protected final String[] hostParts;
        protected final String path;

        private ParsedUrl(String url) throws URISyntaxException {

            this.uri = new URI(url);

            // Without a scheme the whole path acts as host, e.g. "example.com/a" gives parts
            // "example" and "com/a". With a scheme but no host, such as "mailto:a@b", host is
            // null, so split throws and lookup returns null.
            if (uri.getScheme() != null) {
                this.host = uri.getHost();
                this.path = uri.getPath();
                // A limit of 0 drops trailing empty strings, so "example.com." yields two parts.
                this.hostParts = this.host.split("\\.", 0);
            } else {
                this.host = uri.getPath();
                this.path = uri.getPath();
                this.hostParts = this.host.split("\\.", 0);
            }
        }
    }
}
