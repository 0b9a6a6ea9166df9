/*
 * Draws a floating memory-cleanup icon; a tap asks ProcessKiller to kill processes inside a
 * TaskExecutor task, then shows a toast with the count, sends an after-task broadcast and files
 * reports. A CleanListener registered in show() switches the icon between a running animation and
 * a freed-memory label as the clean state moves to Cleaning and then CleanFinishPre. Status
 * monitor 1 triggers label refreshes through UiThread. hide() undoes the registrations made in
 * show(), and every label update checks getContext() first.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.ads.AdLoader;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.assistant.share.ShareSessionUtils;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.memory.ProcessKiller.CleanListener;
import com.zenrivio.cleaner.memory.ProcessKiller.CleanMemState;
import com.zenrivio.cleaner.memory.ProcessKiller.CleanResult;
import com.zenrivio.component.MonetizationAdsConfig;
import com.zenrivio.floatingwindow.AbsFeatureIconView;
import com.zenrivio.floatingwindow.FloatingViewManager;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.floatingwindow.StatusMonitor;
import com.zenrivio.floatingwindow.StatusMonitorManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.ixsarix.utils.QuaveVexIntents;

public class CleanMemoryView extends AbsFeatureIconView implements
        StatusMonitor.StatusListener {

    private final String tag = "CleanMemoryView";
    /**
     * Loaded in the constructor with animationListener attached; when the animation ends, the
     * label is refreshed.
     */
    private Animation percentAnimation;

    public CleanMemoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.assistant_cleanmem_view, this);
        percentAnimation = AnimationUtils.loadAnimation(
                context, R.anim.mem_percent_update);
        percentAnimation.setAnimationListener(animationListener);

        // A tap starts a clean, reports the action as done to updateCallback when one is set, and
        // records the share trigger; the last two steps still run when the clean is skipped
        // because one is already in progress.
        setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                cleanMemory();
                if ( updateCallback != null ) {
                    updateCallback.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
                }
                recordSafeUri();
            }
        });
    }

    private AnimationListener animationListener = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The refresh goes through UiThread and checks getContext() before touching views.
            UiThread.runOnUiThread(new Runnable() {
                public void run() {
                    if ( getContext() != null ) {
                        refreshLabel();
                    }
                }
            });
        }
    };

    /**
     * Receives each ProcessKiller state change while the view is shown and forwards it to
     * updateState().
     */
    private  CleanListener memStateListener = new CleanListener() {
        @Override
        public void onStateChanged(CleanMemState state, CleanResult result) {
            updateState(state);
        }
    };

    /**
     * Only Cleaning and CleanFinishPre change the view; other states are ignored. Cleaning swaps
     * in the animation and the freeing label at once, while CleanFinishPre waits for the 800L
     * delay given to postDelayed before it stops the animation, shows the freed amount and calls
     * finishCleaning().
     */
    private void updateState(CleanMemState state) {
        if (CleanMemState.Cleaning == state) {
            UiThread.runOnUiThread(new Runnable() {
                public void run() {
                    if ( getContext() != null ) {
                        setCleaningAnimation(true);
                        ((TextView) findViewById(R.id.lable))
                                .setText(R.string.assistant_cleanup_label_freeing);
                        // The reminder marks are hidden while cleaning; refreshLabel() decides
                        // whether they come back.
                        findViewById(R.id.icon_reminder).setVisibility(INVISIBLE);
                        findViewById(R.id.circle).setVisibility(INVISIBLE);
                    }
                }
            });
        }
        else if (CleanMemState.CleanFinishPre == state) {
            UiThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Context ctx = getContext();
                    if ( ctx != null ) {
                        setCleaningAnimation(false);
                        refreshLabel();
                        // finishCleaning() is called only after the label has been refreshed with
                        // the freed amount.
                        ProcessKiller.getInstance(ctx).finishCleaning();
                    }
                }
            },800L);
        }
    }

    /**
     * The animation drawable is set and started only on start. Stopping casts whatever drawable is
     * current, so it copes with the static image already being in place.
     */
    private void setCleaningAnimation(boolean start) {
        ImageView imageView = (ImageView) findViewById(R.id.clean_mem);
        if (start) {
            imageView.setImageResource(R.drawable.assistant_anmi_cleanmem);
            ((AnimationDrawable) imageView.getDrawable()).start();
        } else {
            try {
                ((AnimationDrawable) imageView.getDrawable()).stop();
            } catch (ClassCastException ce) {
                Log2.debug(tag, "the animation is stopped currently!");
            }
            imageView.setImageResource(R.drawable.cleanmem6);
        }
    }

    @Override
    protected String getFeatureURI() {
        return getContext().getString(R.string.feature_mc);
    }

    private void cleanMemory() {
        final Context context = getContext();
        if ( context != null ) {
            CleanMemState state = ProcessKiller.getInstance(context).getState();
            // Taps made while the state is Cleaning or CleanFinishPre are ignored, so repeated
            // taps do not queue another kill.
            if(CleanMemState.Cleaning != state && CleanMemState.CleanFinishPre != state) {
                TaskExecutor.submit(new Runnable(){
                        @Override
                        public void run() {
                            // Runs inside the TaskExecutor task; the returned count picks the
                            // toast text below.
                            final int count = ProcessKiller.getInstance(context).killProcesses();
                            // Try load boost screen ads
                            if (MonetizationAdsConfig.WIDGET_MEMORY_CLEANUP.isDisplayed(context)) {
                                String boostReplacement =
                                        context.getString(R.string.ad_placement_id_widget_memory_boost);
                                AdLoader.getInstance().loadAds(
                                        context,
                                        boostReplacement,
                                        3);
                            }
                            // notify main ui to update
                            UiThread.post(new Runnable(){
                                @Override
                                public void run() {
                                    // show mem feature cleanup  toast
                                    String info =  context.getString(R.string.assistant_no_memory_cleanup);
                                    // Example: a count of 5 selects assistant_memory_cleanup
                                    // formatted with 5, while a count of 0 keeps the no-cleanup
                                    // text.
                                    if(count > 0){ // there are something killed, show the extra message
                                        info = context.getString(R.string.assistant_memory_cleanup, count);
                                    }

                                    ToastFactory.createWithText(
                                            context,
                                            info,
                                            Toast.LENGTH_LONG).show();

                                    // sendAfterTaskBroadcast() also closes it, so the
                                    // window closes whichever view is showing.
                                    if (TextUtils.equals(FloatingViewManager.getInstance(context).getViewName(),
                                            DetailsWindowManagerImpl.VIEW_NAME_MEM)) {
                                        notifyViewShown();
                                    }
                                    sendAfterTaskBroadcast();
                                }
                            });
                            // The reports run in the background task right after the UI runnable
                            // is posted, so they do not wait for the toast.
                            reportWidgetAction("Memory Cleanup");
                            reportCleanEvent();
                        }
                    }
                    );
            }
        }
    }

    /**
     * Sends only when the report manager reports itself available. The freed amount goes into both
     * label and &cd18 after integer division by 10, so 137 becomes 130.
     */
    private void reportCleanEvent() {
        ReportManager2 reportMgr = new ReportManagerDelegate(getContext());
        if (reportMgr.isAvailable2()) {
            int memFreed = ProcessKiller.getInstance(getContext()).getFreedMemory();
            // round memFreed down to a multiple of 10
            memFreed = (memFreed / 10) * 10;

            Report report = ReportBuilder.create("event");
            report.putField("event", "widget_memory_clean");
            report.putField("category", "Memory");
            report.putField("action", "Clean Memory");
            report.putField("feature", "Performance");
            report.putField("screen", "Widget - Low Memory");
            report.putField("trigger", "Widget");
            report.putField("label", String.valueOf(memFreed));
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("desired", "true");

            report.putField("&cd18", String.valueOf(memFreed));
            reportMgr.report2(report);
        }
    }

    /**
     * A single shared instance, so hide() can remove any copy still queued by onStatusChanged().
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if ( getContext() != null ) {
                refreshLabel();
            }
        }
    };

    /**
     * The freed amount is always written; only the reminder marks and the text colour depend on
     * status.
     */
    private void refreshLabel() {
        final Context ctx = getContext();
        if ( ctx != null ) {
            TextView label = (TextView) findViewById(R.id.lable);
            int memFreed = ProcessKiller.getInstance(ctx).getFreedMemory();
            label.setText(ctx.getString(R.string.assistant_cleanup_label_freed, memFreed));

            View reminderView = findViewById(R.id.icon_reminder);
            View reminderCircle = findViewById(R.id.circle);

            String currentViewName =
                    FloatingViewManager.getInstance(ctx).getViewName();

            StatusManager.Status memItemStatus =
                    StatusMonitorManager.getInstance(ctx).getMonitorStatus(1);

            // The memory_usage status is read only when the view-name and monitor checks both
            // pass; every other combination falls through to hidden marks and black text.
            if (TextUtils.equals(currentViewName, DetailsWindowManagerImpl.VIEW_NAME_MEM)
                    && memItemStatus.equals(StatusManager.Status.Reminding)) {
                StatusManager.Status memoryStatus =
                        StatusManager.getInstance(ctx).getUriStatus("memory_usage");

                if (memoryStatus.equals(StatusManager.Status.Reminding)) {
                    reminderView.setVisibility(View.VISIBLE);
                    reminderCircle.setVisibility(View.VISIBLE);
                    label.setTextColor(getResources().getColor(R.color.light_orange));
                } else {
                    reminderView.setVisibility(View.INVISIBLE);
                    reminderCircle.setVisibility(View.INVISIBLE);
                    label.setTextColor(getResources().getColor(R.color.text_black));
                }
            } else {
                reminderView.setVisibility(View.INVISIBLE);
                reminderCircle.setVisibility(View.INVISIBLE);
                label.setTextColor(getResources().getColor(R.color.text_black));
            }
        }
    }

    /**
     * Stores TRIGGERS[2] under last_safe_uri only when ShareManager accepts the trigger for
     * SHARE_URIS[2]; otherwise storage is left as it is.
     */
    private void recordSafeUri() {
        if (com.zenrivio.share.manager.ShareManager.shouldShare(com.zenrivio.share.manager.ShareManager
                .getShareTrigger(getContext(), ShareSessionUtils.SHARE_URIS[2], 1L))) {
            AssistantStorage.putString(getContext(), "last_safe_uri",
                    ShareSessionUtils.TRIGGERS[2]);
        }
    }

    private void sendAfterTaskBroadcast() {
        Intent taskCompleteIntent = QuaveVexIntents.WIDGET_AFTER_TASK_RECEIVER.getIntent(getContext());
        taskCompleteIntent.putExtra("after_task_ad_screen", 2);
        getContext().sendBroadcast(taskCompleteIntent);
        // When the memory view is current, the cleanup runnable has already called
        // notifyViewShown(), so in that case it runs twice.
        notifyViewShown();
    }

    @Override
    public void onStatusChanged(int status) {
        // Posts the shared runnable instead of refreshing inline, so the refresh goes through
        // UiThread and hide() can cancel it.
        UiThread.post(refreshRunnable);
    }

    @Override
    public void show() {
        super.show();
        // Syncing with the current state first means a view shown mid-clean starts with the
        // animation, or with the delayed finish.
        updateState(ProcessKiller.getInstance(getContext()).getState());
        ProcessKiller.getInstance(getContext()).addListener(memStateListener);
        // Monitor 1 is the same id that hide() unregisters and refreshLabel() queries.
        StatusMonitorManager.getInstance(getContext()).registerObserver(1, this);
        Log2.debug(tag, "add ob");

        refreshLabel();
    }

    @Override
    public void hide() {
        super.hide();
        ProcessKiller.getInstance(getContext()).removeListener(memStateListener);
        StatusMonitorManager.getInstance(getContext()).unregisterObserver(1, this);
        Log2.debug(tag, "remove ob");
        // Drops a refresh still queued from onStatusChanged() so that it does not run after hide.
        UiThread.removeCallbacks(refreshRunnable);
    }
}
