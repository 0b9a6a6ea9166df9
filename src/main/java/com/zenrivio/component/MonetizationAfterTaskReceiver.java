/*
 * Broadcast receiver that passes only the after-task widget action on to a new MonetizationUtil,
 * which picks and loads the ad for the finished task.
 */
package com.zenrivio.component;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.PostponableReceiver;
import com.ixsarix.utils.QuaveVexIntents;

public class MonetizationAfterTaskReceiver extends PostponableReceiver
{

    private String tag = MonetizationAfterTaskReceiver.class.getSimpleName();

    @Override
    protected void handleBroadcast(Context context, Intent intent)
    {
        if (QuaveVexIntents.WIDGET_AFTER_TASK_RECEIVER.toString().equals(intent.getAction()))
        {
            if (Log2.isLoggable(tag, Log.DEBUG))
            {
                Log2.debug(tag, "OnReceive-Monetization");
            }
            // A new instance per broadcast, because the instance keeps the title, summary and
            // placement that its ad observer reads later.
            new MonetizationUtil().onAfterTask(context, intent);
        }

    }

}
