/*
 * Stand-in for the maker's push messaging client: the push service cannot be had, so messaging
 * is never ready and starting it fails.
 */
package com.zenrivio.messaging;

import android.content.Context;

public class MessagingManagerImpl implements MessagingManager {
    public MessagingManagerImpl(Context context) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void start() throws Exception {
        throw new IllegalStateException("no push messaging service");
    }
}
