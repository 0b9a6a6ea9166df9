/*
 * Recognises intents whose data URL matches one of four fixed buy URLs. When purchasing or
 * upgrading is enabled, it launches MainActivity with the buy action. isBuyAction lets
 * MainActivity recognise that action when it receives it.
 */
package com.ixsarix.buy;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.MainActivity;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.HashSet;

public class BuyUrlHandler {
    /**
     * The match is exact, so each scheme and host variant is listed separately.
     */
    private static String[] buyUrls = {
            "http://www.appvendor.example/buy",
            "https://www.appvendor.example/buy",
            "http://se.appvendor.example/buy",
            "https://se.appvendor.example/buy" };

    private static HashSet<String> buyUrlSet = null;
    private static String buyAction = "com.mcafeemobilesecurity.buy";
    private static String logTag = "URLMarketingCampaignTest";


    static {
        // Copies the array into a set once, at class load, for constant-time lookups.
        buyUrlSet = new HashSet<String>();
        for (String url : buyUrls) {
            buyUrlSet.add(url);
        }
    }

    public static boolean handleBuyIntent(Activity activity, Intent intent){
        boolean returnBuyStatus = false;

        // return true if the buy URL caused us to open MainActivity
        if (isBuyUrl(intent)) {
            // Either flag is enough. If both are off, the URL is still recognised but nothing is
            // launched and the method returns false.
            if (ConfigManager.getInstance(activity).isPurchaseEnabled() || ConfigManager.getInstance(activity).isUpgradeEnabled()) {
                Intent buyAppIntent = new Intent(activity, MainActivity.class);
                buyAppIntent.setAction(buyAction);
                buyAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(buyAppIntent);
                returnBuyStatus = true;
            }
        }

        // The result is logged only when debug logging is enabled for this tag.
        if(Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, "returning: " + returnBuyStatus);
        }
        return returnBuyStatus;
    }

    public static boolean isBuyAction(Intent intent) {
        return buyAction.equals(intent.getAction());
    }
    private static boolean isBuyUrl(Intent intent) {
        boolean isBuyUrl = false;
        String intentUrl = intent.getDataString();
        if (intentUrl != null) {
            intentUrl =intentUrl.toLowerCase();
            if (buyUrlSet.contains(intentUrl)) {
                isBuyUrl = true;
            }
        }

        return isBuyUrl;
    }
}
