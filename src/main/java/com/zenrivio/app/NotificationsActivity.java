/*
 * Shows a notification centre inside a sliding drawer. On create it broadcasts monetization action
 * 1 and reports a screen view. A restored instance opens the drawer at once; a new one opens it
 * with an animation on the first pre-draw. Closing the drawer, or a rebuild callback, broadcasts
 * action 2 and finishes the activity. Back lets super act first, then closes an open drawer, and
 * that close ends the screen.
 */
package com.zenrivio.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zenrivio.activitystack.ActivityFilters;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.report.ReportManager;
import com.zenrivio.resources.R;
import com.zenrivio.widget.Rebuilder;
import com.zenrivio.widget.SlidingDrawer;
import com.ixsarix.utils.QuaveVexIntents;

public class NotificationsActivity extends BaseActivity implements SlidingDrawer.OnDrawerCloseListener
,Rebuilder.RebuildListener
{
    private SlidingDrawer drawer;

    private void reportNotificationCenter(Context context) 
    {
        boolean optInValue = true;

        Boolean timestamp = null;
        ReportManager.ReportBuilder.reportScreen(context, "Application - Notification Center", //$NON-NLS-1$
                "General", null, optInValue, timestamp);
        Log2.debug("REPORT", "reportScreenNotificationCenter");
    }
    /**
     * Wraps the action code in the MONETIZATION_RECEIVER_PARAM extra of the
     * MONETIZATION_NOTIFICATION_RECEIVER intent and broadcasts it. Code 1 is sent on create and
     * code 2 on leaving.
     */
    private void sendMonetizationEvent(int action) 
    {
        Intent intent = QuaveVexIntents.MONETIZATION_NOTIFICATION_RECEIVER.toIntent(this);
        intent.putExtra("MONETIZATION_RECEIVER_PARAM", action);
        sendBroadcast(intent);
    }
    /**
     * Closing the drawer leaves the notification centre as a rebuild does.
     */
    @Override
    public void onDrawerClosed()
    {
        ensureRebuildTask();
    }

    @Override
    public void ensureRebuildTask() 
    {
        // The leave event is sent before finish, so it goes out on every drawer close or rebuild
        // callback.
        sendMonetizationEvent(2);

        finish();
    }

    @Override
    public void onCreate(Bundle state) 
    {
        super.onCreate(state);

        setContentView(R.layout.notifications_screen);

        sendMonetizationEvent(1);

        View slider = findViewById(R.id.slider);

        if (null != slider && slider instanceof SlidingDrawer) 
        {
            drawer = (SlidingDrawer) slider;
            drawer.setOnDrawerCloseListener(this);
            // A restored instance opens the drawer without animation, because the user has already
            // seen it expand.
            if (null != state)
            {
                drawer.open();
            }
            else
            {
                //to display animation and expand drawer, load the drawer in pre draw listener   
                drawer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public boolean onPreDraw() 
                    {
                        // One shot, remove listener once triggered.
                        drawer.getViewTreeObserver().removeOnPreDrawListener(this);

                        // The animation is posted instead of run inside onPreDraw, so it starts
                        // after the current draw pass.
                        UiThread.post(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                drawer.animateOpen();
                            }
                        });
                        return true;
                    }
                });
            }
        }

        // Only a fresh start finishes activities selected by a SameClassFilter built on this
        // activity.
        if (null == state)
        {
            new ActivityStackDelegate(this).finishActivities(new ActivityFilters.SameClassFilter(this));
        }

        Context context = getApplicationContext();
        reportNotificationCenter(context);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {
        // The notifications menu item acts as a back press, which closes the drawer through
        // isBackHandled.
        if (R.id.menu_notifications == item.getItemId()) 
        {
            this.onBackPressed();
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean isBackHandled()
    {
        // Returns true when super handled back or when an open drawer starts closing. It returns
        // false only when neither applies, so the default back behaviour then runs.
        if (!super.isBackHandled())
        {
            if (null != drawer && drawer.isOpened()) 
            {
                drawer.animateClose();
            }
            else
            {
                return false;
            }
        }
        return true;
    }
}
