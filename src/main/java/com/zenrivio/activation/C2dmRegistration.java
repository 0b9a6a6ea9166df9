package com.zenrivio.activation;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.messaging.MessagingService;
import com.zenrivio.messaging.MessagingServiceImpl;

/** Registers the device for push messages, when messaging is enabled and it is not registered yet. */
public final class C2dmRegistration {

    private C2dmRegistration() {
    }

    public static void register(Context context) {
        MessagingService messaging = new MessagingServiceImpl(context.getApplicationContext());
        if (messaging.isEnabled() && messaging.getRegistrationId() == null) {
            try {
                messaging.register();
            } catch (Exception e) {
                Log2.warn("C2dmRegistration", "register()", e);
            }
        }
    }
}
