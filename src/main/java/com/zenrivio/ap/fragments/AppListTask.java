package com.zenrivio.ap.fragments;

/**
 * A piece of work of an app list run on its own thread; the listener hears when it starts and
 * when it ends (done, or cancelled when the list was released meanwhile). The listener may be
 * called on that thread.
 */
public class AppListTask {
    public interface Listener {
        void onPreExecute();

        void onPostExecute();

        void onCancelled();
    }

    private final AppGroupListAdapter adapter;
    private final Listener listener;
    private final Runnable work;

    public AppListTask(AppGroupListAdapter adapter, Listener listener, Runnable work) {
        this.adapter = adapter;
        this.listener = listener;
        this.work = work;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPreExecute();
                }
                work.run();
                if (listener != null) {
                    if (adapter.isReleased()) {
                        listener.onCancelled();
                    } else {
                        listener.onPostExecute();
                    }
                }
            }
        }, "AppListTask").start();
    }
}
