/*
 * Callback a BundleCollector runs on a TaskExecutor task for each accepted Bundle.
 */
package com.zenrivio.collect;

import android.os.Bundle;

public interface BundleListener {

    void onBundleReady(Bundle bundle);
}
