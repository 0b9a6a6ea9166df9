package com.zenrivio.app;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intents that move between the app's own screens and services: the action as the
 * code spells it, resolved inside this package only.
 */
public final class GuideIntentFactory {

    private GuideIntentFactory() {
    }

    public static Intent createIntent(Context context, String action) {
        return new Intent(action).setPackage(context.getPackageName());
    }

    public static Intent createIntent(Context context, Class<?> component) {
        return new Intent(context, component);
    }

    public static Intent create(Context context, String action) {
        return createIntent(context, action);
    }
}
