package com.zenrivio.systemprovider.pkginstall;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.framework.PostponableReceiver;

import java.util.LinkedList;

/**
 * Broadcast receiver that forwards pre-install broadcasts to the registered
 * listeners.
 */
public class AppPreinstallReceiver extends PostponableReceiver {

    /**
     * Listener interface.
     */
    public interface PreinstallListener {
        /**
         * Event from pre-install app security.
         *
         * @param context
         *        App context.
         * @param new_intent
         *        Event intent.
         */
        public void onReceive(Context context, final Intent new_intent);
    }

    // Member fields

    private final static LinkedList<PreinstallListener> listeners =
                                                new LinkedList<PreinstallListener>();

    /**
     * Adds a listener.
     *
     * @param listener
     *        Listener that receives pre-install events.
     */
    public static void addListener(final PreinstallListener listener) {
        synchronized (listeners) {
            // Duplicates are detected with equals, so the same listener is added only once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    private static Object[] getListenersSnapshot() {
        synchronized (listeners) {
            // Copied under the lock so callbacks run outside it and listeners can be added during
            // dispatch.
            return listeners.toArray();
        }
    }

    @Override
    public void handleBroadcast(final Context context, final Intent new_intent) {
        // Listeners are called in registration order, on the broadcast's thread.
        for (Object s: getListenersSnapshot()) {
            ((PreinstallListener) s).onReceive(context, new_intent);
        }
    }

}
