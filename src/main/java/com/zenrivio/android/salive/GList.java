/*
 * Static allow list consulted by LookupCache after the EList misses. The first lookup loads it
 * under lock by copying the bundled asset into the app files directory and reading each line into
 * a shared set; initialization is retried on every later lookup until a load succeeds. A hit
 * returns a rating with score 14 for three fixed www hosts, any exact host in the configuration's
 * OEM list, or the host or one of its parent domains in the set; anything else gives null.
 */
package com.zenrivio.android.salive;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.config.AssetFileCopier;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.gti.GtiRating;
import com.zenrivio.android.gti.query.RawRating;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.regex.Pattern;

class GList {
    /**
     * Set only after a successful load, so a failed load is repeated on the next lookup; the set
     * may already hold lines from the failed attempt.
     */
    private static boolean initialized = false;
    private static Object lock = new Object();
    private static HashSet<String> domains = new HashSet<String>();
    private static Pattern IPV4_PATTERN = Pattern.compile("^(\\d+\\.){3,3}\\d+$");

    public static GtiRating lookup(Context context, LookupCache.ParsedUrl uri) {

        synchronized (lock) {
            if (!initialized) {
                if (load(context)) {
                    initialized = true;
                }
                else {
                    Log2.error("GList", "Failed to initialize GList");
                }
            }
        }

        try {
            RawRating rating = null;

            // The three fixed hosts each have three labels, so the part count is a cheap check
            // before the string compares.
            if ((uri.hostParts.length == 3) &&
                (uri.host.equals("www.sa-live.com") || uri.host.equals("www.zenrivio.com")
                 || uri.host.equals("www.siteadvisor.com"))) {
                rating = new RawRating(uri.uri.toString());
                rating.setReference(uri.uri.toString());
                rating.setScore(14);
            } else {
                // OEM hosts must equal the host exactly; parent domains are not tried against this
                // list.
                if ((LookupCache.configRef.get().oemGList != null)) {
                    for (String oemWhitelistHost :LookupCache.configRef.get().oemGList) {
                        if (uri.host.equals(oemWhitelistHost)) {
                            rating = new RawRating(uri.uri.toString());
                            rating.setReference(uri.uri.toString());
                            rating.setScore(14);
                            break;
                        }
                    }
                }
                if (rating == null) {
                    if ((uri.hostParts.length == 4) && IPV4_PATTERN.matcher(uri.host).matches()
                            && domains.contains(uri.host)) {
                        rating = new RawRating(uri.uri.toString());
                        rating.setReference(uri.uri.toString());
                        rating.setScore(14);
                    } else if (domains.contains(uri.host)) {
                        rating = new RawRating(uri.uri.toString());
                        rating.setReference(uri.uri.toString());
                        rating.setScore(14);
                    } else {
                        StringBuilder domain = new StringBuilder(uri.host.length());
                        // Same parent-domain walk as the EList: for "a.b.example.com" the set is
                        // checked for "com", "example.com" and "b.example.com"; an IP address that
                        // is not listed whole also gets walked this way.
                        for (int i = uri.hostParts.length - 1; i > 0; i--) {
                            domain.insert(0, uri.hostParts[i]);
                            if (i != uri.hostParts.length && domains.contains(domain.toString())) {
                                rating = new RawRating(uri.uri.toString());
                                rating.setReference(uri.uri.toString());
                                rating.setScore(14);
                                break;
                            }
                            if (i > 0) {     // Skip appending the "." if this is the TLD
                                domain.insert(0, ".");
                            }
                        }
                    }
                }
            }

            return rating;
        } catch (Exception e) {
            Log2.warn("GList", e.getMessage());
        }

        return null;

    }

    private static boolean load(Context context) {
        // lookup already holds lock when it calls this; Java monitors are reentrant, so taking it
        // again does not block.
        synchronized (lock) {

            boolean loaded = false;
            File gListDir = new File(context.getApplicationContext().getFilesDir(), "sa_glist");
            if (!gListDir.isDirectory()) {
                gListDir.mkdir();
            }

            File gListfile = new File(gListDir, "sa_glisttop1000.txt");
            try {
                // The asset is copied on every load, not only when the file is missing; a failed
                // or throwing copy ends the load with false before any reading.
                loaded = AssetFileCopier.copyAsset(context.getApplicationContext(), "sa_glist.txt", gListfile);
            } catch (Exception ex) {
                if (Log2.isLoggable("GList", Log.ERROR)) {
                    Log2.error("GList", "GList asset file extraction failed for file: " + gListfile.getAbsolutePath(),
                               ex);
                }
            }

            if (!loaded) {
                return loaded;
            }

            FileInputStream file = null;
            InputStreamReader reader = null;
            BufferedReader in = null;

            try {
                file = new FileInputStream(gListfile);
                reader = new InputStreamReader(file);
                in = new BufferedReader(reader);

                String line = null;
                while ((line = in.readLine()) != null) {
                    // There is no blank-line filter, so an empty line adds "" to the set; entries
                    // are lowercased like the url LookupCache looks up.
                    line = line.toLowerCase();
                    domains.add(line);

                }
                loaded = true;
            } catch (Exception ex) {
                loaded = false;
                Log2.error("GList", "Caught exception reading the GList.", ex);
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
                    Log2.error("GList", "Caught exception closing the GList.", ex);
                }
            }
            return loaded;

        }
    }
}
