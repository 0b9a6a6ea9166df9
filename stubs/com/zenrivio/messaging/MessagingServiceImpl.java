/*
 * Stand-in for the maker's push messaging client: the same client as MessagingManagerImpl (never
 * ready, so never enabled or registered), in the form the anti-theft code calls it.
 */
package com.zenrivio.messaging;

import android.content.Context;

public class MessagingServiceImpl extends MessagingManagerImpl implements MessagingService {
    public MessagingServiceImpl(Context context) {
        super(context);
    }

    @Override
    public boolean isEnabled() {
        return isReady();
    }

    @Override
    public String getRegistrationId() {
        return null;
    }

    @Override
    public void register() throws Exception {
        start();
    }
}
