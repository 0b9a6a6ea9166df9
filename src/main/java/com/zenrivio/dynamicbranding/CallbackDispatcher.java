/*
 * Fans branding progress events out on a Handler to two listener sets. Permanent listeners receive
 * the events of every run, while pending listeners receive only the events of the current run and
 * are dropped when it finishes. Each event sets a stage flag so that a listener joining mid-run
 * can be replayed the stages already reached, and onFinished resets those flags for the next run.
 * Every listener call is posted to the handler, so it runs there rather than on the caller's
 * thread. The synchronized methods guard the sets and the flags.
 */
package com.zenrivio.dynamicbranding;

import android.os.Handler;

import com.zenrivio.android.collect.ListItemStore;

import java.util.Collection;

final class CallbackDispatcher implements BrandingCallback {
    private final ListItemStore<BrandingCallback> listeners = new ListItemStore<BrandingCallback>();
    /**
     * Filled by dispatchTo and emptied in onFinished, so membership lasts a single run.
     */
    private final ListItemStore<BrandingCallback> pendingListeners = new ListItemStore<BrandingCallback>();
    private final Handler handler;
    /**
     * These three flags are set by the matching events and read by dispatchTo to replay stages.
     * All return to false in onFinished.
     */
    private boolean contentDone = false;
    private boolean primaryDone = false;
    private boolean secondaryDone = false;

    public CallbackDispatcher(final Handler handler) {
        this.handler = handler;
    }

    /**
     * Nothing is posted when both lists are empty. Inside the runnable, pending listeners are
     * notified before permanent ones; the same order holds in the three dispatch helpers below.
     */
    private final void postContentReady(final Collection<BrandingCallback> list1, final Collection<BrandingCallback> list2) {
        if ((list1.size() > 0) || (list2.size() > 0)) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (final BrandingCallback listener : list1) {
                        listener.onContentReady();
                    }

                    for (final BrandingCallback listener : list2) {
                        listener.onContentReady();
                    }
                }
            };

            handler.post(runnable);
        }
    }

    /**
     * Replays stages to one listener, always with error code 0. When finished is true, all four
     * callbacks fire in order whatever the flags say. Otherwise only the flagged stages fire: with
     * contentReady and primaryDone true, the listener gets onContentReady and then
     * onPrimaryDone(0).
     */
    private final void postTo(final BrandingCallback listener, final boolean contentReady,
            final boolean primaryDone, final boolean secondaryDone, final boolean finished) {
        if (contentReady || primaryDone || secondaryDone || finished) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (contentReady || finished) {
                        listener.onContentReady();
                    }

                    if (primaryDone || finished) {
                        listener.onPrimaryDone(0);
                    }

                    if (secondaryDone || finished) {
                        listener.onSecondaryDone(0);
                    }

                    if (finished) {
                        listener.onFinished(0);
                    }
                }
            };

            handler.post(runnable);
        }
    }

    private final void dispatchPrimary(final Collection<BrandingCallback> list1,
            final Collection<BrandingCallback> list2, final int errorCode) {
        if ((list1.size() > 0) || (list2.size() > 0)) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (final BrandingCallback listener : list1) {
                        listener.onPrimaryDone(errorCode);
                    }

                    for (final BrandingCallback listener : list2) {
                        listener.onPrimaryDone(errorCode);
                    }
                }
            };

            handler.post(runnable);
        }
    }

    private final void dispatchSecondary(final Collection<BrandingCallback> list1,
            final Collection<BrandingCallback> list2, final int errorCode) {
        if ((list1.size() > 0) || (list2.size() > 0)) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (final BrandingCallback listener : list1) {
                        listener.onSecondaryDone(errorCode);
                    }

                    for (final BrandingCallback listener : list2) {
                        listener.onSecondaryDone(errorCode);
                    }
                }
            };

            handler.post(runnable);
        }
    }

    private final void dispatchFinished(final Collection<BrandingCallback> list1,
            final Collection<BrandingCallback> list2, final int errorCode) {
        if ((list1.size() > 0) || (list2.size() > 0)) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (final BrandingCallback listener : list1) {
                        listener.onFinished(errorCode);
                    }

                    for (final BrandingCallback listener : list2) {
                        listener.onFinished(errorCode);
                    }
                }
            };

            handler.post(runnable);
        }
    }

    public synchronized void addListener(final BrandingCallback listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(final BrandingCallback listener) {
        // Removes the listener from both sets, so one that joined through dispatchTo also stops
        // receiving the current run's events.
        listeners.remove(listener);
        pendingListeners.remove(listener);
    }

    public synchronized void dispatchTo(final BrandingCallback listener, final boolean force) {
        // Without force, the listener receives the full sequence at once. With force, Java
        // evaluates size() before add(), so the stages already reached are replayed only when
        // add's result differs from that earlier size. That replay passes finished as false.
        if (!force || (pendingListeners.size() != pendingListeners.add(listener))) {
            postTo(listener, contentDone, primaryDone, secondaryDone, !force);
        }
    }

    @Override
    public synchronized void onContentReady() {
        contentDone = true;
        postContentReady(pendingListeners.getItems(), listeners.getItems());
    }

    @Override
    public synchronized void onPrimaryDone(final int errorCode) {
        primaryDone = true;
        dispatchPrimary(pendingListeners.getItems(), listeners.getItems(), errorCode);
    }

    @Override
    public synchronized void onSecondaryDone(final int errorCode) {
        secondaryDone = true;
        dispatchSecondary(pendingListeners.getItems(), listeners.getItems(), errorCode);
    }

    /**
     * The flags are reset after dispatch, so a listener that joins the next run is not replayed
     * this run's stages.
     */
    @Override
    public synchronized void onFinished(final int errorCode) {
        dispatchFinished(pendingListeners.getItems(), listeners.getItems(), errorCode);

        pendingListeners.clear();

        contentDone = false;
        primaryDone = false;
        secondaryDone = false;
    }
}
