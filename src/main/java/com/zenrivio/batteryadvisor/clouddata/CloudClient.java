/*
 * A startable cloud job that tells one listener when it has completed.
 */
package com.zenrivio.batteryadvisor.clouddata;

public interface CloudClient {
    interface Listener {
        void onComplete();
    }

    void start();

    void setListener(Listener listener);
}
