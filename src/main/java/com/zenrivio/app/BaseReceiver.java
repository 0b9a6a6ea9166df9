package com.zenrivio.app;

import com.zenrivio.android.framework.PostponableReceiver;

/**
 * A receiver of the app: its broadcasts wait for the framework (see {@link PostponableReceiver}).
 */
public abstract class BaseReceiver extends PostponableReceiver {
}
