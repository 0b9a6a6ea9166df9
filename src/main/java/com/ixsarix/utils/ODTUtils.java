package com.ixsarix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * The in-app purchase ("ODT") entries: whether in-app purchase is offered and how, and the ways
 * to the purchase. None of them changes the licence: only the licence server grants one.
 */
public final class ODTUtils {
    /** Payment methods: 0 = on a computer (the web), 1 = in the app. */
    public static final int PAYMENT_METHOD_WEB = 0;
    public static final int PAYMENT_METHOD_IN_APP = 1;

    private ODTUtils() {
    }

    /** In-app purchase is offered: the configuration allows it and payment is enabled. */
    public static boolean isODTEnabled(Context context) {
        ConfigManager config = ConfigManager.getInstance(context);
        return config.getBooleanConfig(ConfigManager.Configuration.ODT_ALLOWED)
                && config.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED);
    }

    /** How the purchase is made: in the app when it is offered there, else on the web. */
    public static int getPaymentMethod(Context context) {
        return isODTEnabled(context) ? PAYMENT_METHOD_IN_APP : PAYMENT_METHOD_WEB;
    }

    /**
     * Opens the payment screen; extras, when given, go with it, and renew asks for the renewal of
     * the current subscription.
     */
    public static void checkPaymentMode(Activity activity, Intent extras, boolean renew) {
        Intent intent = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.getIntent(activity);
        if (extras != null && extras.getExtras() != null) {
            intent.putExtras(extras.getExtras());
        }
        intent.putExtra("renew", renew);
        activity.startActivity(intent);
    }

    /** Opens the web checkout (SERVER_LOGIN_URL's buy page) in the browser. */
    public static void startBuyCommandInBrowser(Activity activity) {
        String base = ConfigManager.getInstance(activity).getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
        if (!TextUtils.isEmpty(base)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/buy.aspx"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The text a subscription is offered with, as "1 year: 29.99 EUR". */
    public static String getSubscriptionDisplayText(Context context, SubscriptionModel model) {
        return context.getString(R.string.subscription_display_text, model.getTitle(), model.getPrice());
    }
}
