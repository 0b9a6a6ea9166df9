/*
 * Singleton block list loaded from a text file in the app files directory, copied from the bundled
 * asset when the file is missing. Lines containing "/" become path entries matched as substrings
 * of host plus path; other lines become host or domain entries. lookup checks path entries, then
 * the host and its parent domains, and returns a rating with score 127 on a hit or null otherwise.
 * The list is read once, when getInstance first builds the instance.
 */
package com.zenrivio.android.salive;

import android.content.Context;

import com.zenrivio.android.browser.BrowserUtils;
import com.zenrivio.android.browser.SiteAdvisorLog;
import com.zenrivio.android.gti.GtiRating;
import com.zenrivio.android.gti.query.RawRating;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * Singleton for initializing and reading the EList.
 */
public class EList {

  private static EList instance = null;
  private File file;

  private HashSet<String> entries;
  private ArrayList<String> path_entries;


  private static Pattern IPV4_PATTERN = Pattern.compile("^(\\d+\\.){3,3}\\d+$");

  private EList(Context context) {
    this.entries = new HashSet<String>();
    this.path_entries = new ArrayList<String>();

    File elistDir = new File(context.getApplicationContext().getFilesDir(), "elist");
    this.file = new File(elistDir, "sa_elist.txt");

    // A failed load leaves the lists empty or partial, so lookups simply miss; nothing retries
    // later.
    this.ensureLoaded(context, false);
  }

  public static synchronized EList getInstance(Context context) {
    if (instance == null) {
      instance = new EList(context);
    }
    return instance;
  }

  private boolean load() {

    boolean loaded = true;
    FileInputStream file = null;
    InputStreamReader reader = null;
    BufferedReader in = null;

    try {

      file = new FileInputStream(this.file);
      reader = new InputStreamReader(file);
      in = new BufferedReader(reader);

      String line = null;
      while ((line = in.readLine()) != null) {
        // Entries are lowercased to match the lowercased url LookupCache passes in; lines are not
        // trimmed, so stray whitespace keeps an entry from matching.
        line = line.toLowerCase();

        if (line.length() > 0) {
            if (line.contains("/")) {
                path_entries.add(line.toLowerCase());
            } else {
                this.entries.add(line);
            }
        }
      }
    } catch (Exception ex) {
      SiteAdvisorLog.logWarning("Caught exception processing EList.", ex);
      loaded = false;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (reader != null) {
          reader.close();
        }
        if (file != null) {
          file.close();
        }
      } catch (Exception ex) {
        SiteAdvisorLog.logWarning("Caught exception closing the elist.", ex);
      }
    }

    return loaded;
  }

  /**
   * With forceReload false an existing file is read as is; otherwise the asset is copied to it
   * first, and a failed copy returns false without reading.
   */
  private boolean ensureLoaded(Context context, boolean forceReload) {

    boolean loaded = false;
    File elistDir = new File(context.getApplicationContext().getFilesDir(), "elist");
    if (!elistDir.isDirectory()) {
      elistDir.mkdir();
    }

    if (file.exists() && !forceReload) {
      loaded = load();
    } else {
      if (BrowserUtils.copyAsset(context.getApplicationContext(), "sa_elist.txt", file)) {
          loaded = load();
      }
    }
    return loaded;
  }

  private boolean containsPathEntry(String targetHostAndPath) {

      for (String path : this.path_entries) {
          if (targetHostAndPath.contains(path)) {
              return true;
          }
      }
      return false;
  }

  /**
    * Checks whether a url is present in the elist
    *
    * @param uri the parsed url to check for
    * @return true if host is found in the elist otherwise false
    */
  private boolean matchesEntry(LookupCache.ParsedUrl uri) {
    boolean success = false;

    //If the host looks like an IP, use it whole
    if ((uri.hostParts.length == 4) && IPV4_PATTERN.matcher(uri.host).matches()) {
      // An IP address is matched only as a whole, with no parent-domain walk.
      success = this.entries.contains(uri.host);
    } else {
      success = this.entries.contains(uri.host);
      if (!success) {
        StringBuilder domain = new StringBuilder(uri.host.length());
        // Walks parent domains from the top level up: for "a.b.example.com" it checks "com",
        // "example.com", then "b.example.com", stopping before index 0 because the whole host was
        // checked above.
        for (int i = uri.hostParts.length - 1; i > 0; i--) {
          domain.insert(0, uri.hostParts[i]);
          if ((i != uri.hostParts.length) && // Breaks us at host, so we don't double check
                                             // the
                                             // host.
              (success = this.entries.contains(domain.toString()))) {
            break;
          }
          if (i > 0) { // Skip appending the "." if this is the TLD
            domain.insert(0, ".");
          }
        }
      }
    }
    return success;
  }

    protected synchronized GtiRating lookup(LookupCache.ParsedUrl uri) {
        RawRating rating = null;

        // Path entries are tried only when the path is longer than one character, so a bare host
        // or "/" skips them.
        if (((uri.path.length() > 1) && instance.containsPathEntry(uri.host + uri.path))
                || instance.matchesEntry(uri)) {
            rating = new RawRating(uri.uri.toString());
            rating.setReference(uri.uri.toString());
            rating.setScore(127);
        }
        return rating;
    }
}
