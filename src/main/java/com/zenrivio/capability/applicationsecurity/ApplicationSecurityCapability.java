package com.zenrivio.capability.applicationsecurity;

import android.content.pm.ApplicationInfo;

/**
 * Checks an app before it is installed: each observer, in priority order, allows the package
 * file or not, then hears that the verification ended.
 */
public interface ApplicationSecurityCapability {
    interface Observer {
        boolean allowInstall(String apkFilePath, ApplicationInfo info);

        void onInstallVerified(String apkFilePath, ApplicationInfo info);
    }

    /** An observer with its priority; entries order by priority. */
    class ObserverEntry implements Comparable<ObserverEntry> {
        public final Observer observer;
        public final int priority;

        public ObserverEntry(Observer observer, int priority) {
            this.observer = observer;
            this.priority = priority;
        }

        @Override
        public int compareTo(ObserverEntry another) {
            return Integer.compare(priority, another.priority);
        }
    }

    void addObserver(Observer observer, int priority);

    void removeObserver(Observer observer);

    boolean isAvailable();

    String getName();
}
