package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for Firebase Remote Config (not served): there is no Firebase backend here, so a
 * fetch fails, nothing is activated and no value is known. Only the members the app calls.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** Fetches the values from the backend; none is reachable, so the task fails. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forException(new Exception("Firebase Remote Config backend not available"));
    }

    /** Activates the last fetched values; nothing was fetched. */
    public boolean b() {
        return false;
    }

    public Set<String> getKeysByPrefix(String prefix) {
        return Collections.emptySet();
    }

    public String getString(String key) {
        return "";
    }
}
