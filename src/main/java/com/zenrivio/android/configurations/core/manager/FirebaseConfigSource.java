package com.zenrivio.android.configurations.core.manager;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenrivio.android.configurations.core.exceptions.ConfigurationNotFoundException;

/**
 * The remote configuration (Firebase Remote Config) as a source; a key it does not hold falls
 * through to the next source. A sync counts as completed once the fetch has ended, with or without
 * new values.
 */
public class FirebaseConfigSource extends ConfigSourceBase {
    private volatile boolean synced = false;

    @Override
    public void initConfig(Context context) {
    }

    @Override
    public String getString(String key) throws ConfigurationNotFoundException {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        if (!remoteConfig.getKeysByPrefix("").contains(key)) {
            throw new ConfigurationNotFoundException(key);
        }
        return remoteConfig.getString(key);
    }

    @Override
    public boolean getBoolean(String key) throws ConfigurationNotFoundException {
        return Boolean.parseBoolean(getString(key));
    }

    @Override
    public long getLong(String key) throws ConfigurationNotFoundException {
        return Long.parseLong(getString(key));
    }

    @Override
    public void syncConfig() {
        synced = false;
        FirebaseRemoteConfig.getInstance().fetch(0).addOnCompleteListener(Runnable::run, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    FirebaseRemoteConfig.getInstance().activateFetched();
                }
                synced = true;
            }
        });
    }

    @Override
    public boolean isSynchCompleted() {
        return synced;
    }
}
