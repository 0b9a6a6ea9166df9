/*
 * Shows the memory-cleaning entry tile with the current used-memory percentage and a brief
 * freed-memory message after a clean. onAttach fills the inherited tile fields and takes a first
 * percentage from ProcessKiller. While the fragment is resumed and the feature is enabled, it
 * listens to ProcessKiller for used-memory and clean-state changes and to BatchOptimizeManager for
 * the end of a batch run; onPause removes the same three listeners. Each callback stores its state
 * and then posts view work through UiThread. The primary action defers to the base class only when
 * no batch run is active, and a menu event is reported either way.
 */
package com.zenrivio.so.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.so.batch.BatchOptimizeManager;

public class MCMainEntryFragment extends FeatureFragment implements ProcessKiller.CleanListener,
        ProcessKiller.UsedMemoryListener, BatchOptimizeManager.OptimizeListener {

    private static final String TAG = "MCMainEntryFragment";
    private Context appContext = null;
    private TextView summaryView = null;
    private TextView descriptionView = null;
    /**
     * Last used-memory percentage read from ProcessKiller. It is written in onAttach, onEnded and
     * onUsedMemoryUpdated, and shown only through updateMemoryText.
     */
    private int memoryInUse = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        layoutResId = ResourceIds.LayoutRes.so_mc_entry;
        appContext = context.getApplicationContext();
        // refresh runs before getUsedPercent, here and in onEnded, so the percentage is read right
        // after an update is requested on the shared singleton.
        ProcessKiller.getInstance(appContext).refresh();
        memoryInUse = ProcessKiller.getInstance(appContext).getUsedPercent();
        featureName = context.getString(ResourceIds.StringRes.feature_mc);
        disabledIconId = ResourceIds.DrawableRes.mc_entry_icon_disabled;
        title = context.getString(ResourceIds.StringRes.mc_title);
        iconId = ResourceIds.DrawableRes.mc_entry_icon;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are registered only while the feature is enabled; onPause applies the same
        // check before removing them.
        if (isFeatureEnabled()) {
            ProcessKiller.getInstance(appContext).refresh();
            ProcessKiller.getInstance(appContext).addUsedMemoryListener(this);
            BatchOptimizeManager.getInstance(appContext).addListener(this);
            ProcessKiller.getInstance(getActivity()).addCleanListener(this);
            // Shows the stored memoryInUse. This call reads no new percentage, so a newer value
            // appears only once a callback stores it.
            updateMemoryText();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        summaryView = (TextView) v.findViewById(ResourceIds.IdRes.summary);
        descriptionView = (TextView) v.findViewById(ResourceIds.IdRes.description);
        // The description line stays hidden until showCleanResult has a positive byte count to
        // display.
        descriptionView.setVisibility(View.GONE);
        return v;
    }

    private void updateMemoryText() {
        // Touches views, so it must run on the UI thread; the listener callbacks reach it only
        // through UiThread. memoryInUse is the format argument, so 63 fills the so_memory_in_use
        // string with 63.
        summaryView.setText(appContext.getString(
                ResourceIds.StringRes.so_memory_in_use, memoryInUse));
        summaryView.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing is shown when the fragment is detached or no bytes were freed. Otherwise the message
     * stays visible for 3000 ms, and then the delayed task hides it again.
     */
    private void showCleanResult(long byteReleased) {
        Activity act = getActivity();
        if (act != null) {
            if (byteReleased > 0) {
                descriptionView.setText(appContext.getString(ResourceIds.StringRes.mc_memory_clean_result, byteReleased));
                descriptionView.setVisibility(View.VISIBLE);
                UiThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideCleanResult();
                    }
                }, 3000);
            }
        }
    }

    private void hideCleanResult() {
        descriptionView.setVisibility(View.GONE);
    }

    /**
     * Start and progress events leave the tile unchanged; only onEnded updates the percentage.
     */
    @Override
    public void onStarted(BatchOptimizeManager.OptimizeOptions options) {
    }

    @Override
    public void onProgress(BatchOptimizeManager.OptimizeOptions options, String action) {

    }

    @Override
    public void onEnded(BatchOptimizeManager.OptimizeOptions options, BatchOptimizeManager.OptimizeResult result) {
        Log2.debug(TAG, "onOptimizeEnd");
        // The refresh and the percentage read happen on the callback's thread; only the text
        // update is posted to the UI thread.
        ProcessKiller.getInstance(appContext).refresh();
        memoryInUse = ProcessKiller.getInstance(appContext).getUsedPercent();
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMemoryText();
            }
        });
    }

    @Override
    public boolean onPrimaryAction() {
        boolean earlyexit = false;
        // While a batch run is active, the base action is skipped and false is returned; the menu
        // event is still reported below.
        if (!BatchOptimizeManager.getInstance(appContext).isRunning()) {
            earlyexit = super.onPrimaryAction();
        }
        reportMemoryMenuEvent();
        return earlyexit;
    }

    private void reportMemoryMenuEvent() {
        if (getActivity() != null) {
            Context context = getActivity().getApplicationContext();

            ReportManager2 rm = new ReportManagerDelegate(context);
            if (rm.isAvailable2()) {
                // Integer division truncates, so 67 becomes 60 and 9 becomes 0 before the value
                // goes into &cd18.
                int memAppsPercent = ProcessKiller.getInstance(appContext).getUsedPercent();
                // round down to a multiple of ten
                memAppsPercent = memAppsPercent / 10 * 10;
                if (Log2.isLoggable(TAG, Log.DEBUG))
                    Log2.debug(TAG, "memory percent: " + memAppsPercent);

                Report r = ReportBuilder.create("event");
                r.putField("event", "peformance_menu_memory");
                r.putField("category", "Performance");
                r.putField("action", "Menu - Memory");
                r.putField("feature", "Performance");
                r.putField("screen", "Performance - Main Screen");
                r.putField("interactive", String.valueOf(true));
                r.putField("&cd18", String.valueOf(memAppsPercent));
                rm.report2(r);
            }
        }
    }

    @Override
    public void onPause() {
        if (isFeatureEnabled()) {
            ProcessKiller.getInstance(getActivity()).removeUsedMemoryListener(this);
            BatchOptimizeManager.getInstance(appContext).removeListener(this);
            ProcessKiller.getInstance(getActivity()).removeCleanListener(this);
        }
        super.onPause();
    }

    @Override
    public void onStateChanged(final ProcessKiller.CleanMemState ms, final ProcessKiller.CleanResult res) {
        if (res != null) {
              long released = res.freedBytes;
            // Only the CleanFinishPre state with a positive freedBytes shows a message. released
            // is effectively final, which lets the posted Runnable capture it.
            if (ProcessKiller.CleanMemState.CleanFinishPre == ms && released > 0) {
                UiThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCleanResult(released);
                    }
                });
            }
        }
    }

    @Override
    public void onUsedMemoryUpdated() {
        Log2.debug(TAG, "onUsedMemoryUpdate");
        // Unlike onAttach and onEnded, no refresh is called before reading the percentage here.
        memoryInUse = ProcessKiller.getInstance(appContext).getUsedPercent();
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMemoryText();
            }
        });
    }
}
