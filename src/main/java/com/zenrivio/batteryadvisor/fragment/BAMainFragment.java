package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.batteryadvisor.estimate.TimeEstimator;
import com.zenrivio.batteryadvisor.newmode.OptimizationGroup;
import com.zenrivio.batteryadvisor.newmode.OptimizationItem;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.listener.RemainTimeListener;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.so.batch.BatchOptimizeManager;
import com.zenrivio.so.service.BAService;

import java.util.HashMap;
import java.util.Map;

/**
 * The battery optimizer's main screen: the remaining time, and the one-tap optimize, which runs
 * in BAService and shows each item as it goes and the time gained at the end.
 */
public class BAMainFragment extends BaseFragment implements BatchOptimizeManager.OptimizeListener,
        RemainTimeListener {
    private TextView timeView;
    private TextView progressView;
    private View optimizeButton;
    private long expectedGain;

    @Override
    protected void onInitializeAttributes(Context context) {
        layoutResId = ResourceIds.LayoutRes.ba_main;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        timeView = (TextView) v.findViewById(ResourceIds.IdRes.ba_time_left);
        progressView = (TextView) v.findViewById(ResourceIds.IdRes.ba_progress);
        optimizeButton = v.findViewById(ResourceIds.IdRes.ba_optimize);
        optimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optimize();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getActivity().getApplicationContext();
        BatchOptimizeManager.getInstance(context).addListener(this);
        RemainTimeManager.getInstance(context).addRemainTimeListener(this);
        optimizeButton.setEnabled(!BatchOptimizeManager.getInstance(context).isRunning());
        showTimeLeft();
    }

    @Override
    public void onPause() {
        Context context = getActivity().getApplicationContext();
        BatchOptimizeManager.getInstance(context).removeListener(this);
        RemainTimeManager.getInstance(context).removeRemainTimeListener(this);
        super.onPause();
    }

    private String format(long millis) {
        TimeFormatter fmt = new TimeFormatter(0);
        fmt.setTotalMillis(millis);
        return fmt.format(getActivity(), false);
    }

    private void showTimeLeft() {
        long left = RemainTimeManager.getInstance(getActivity()).getRemainingMillis();
        timeView.setText(getString(ResourceIds.StringRes.ba_time_left, format(left)));
    }

    /** The gain is estimated before the settings change, then the service optimizes. */
    private void optimize() {
        Context context = getActivity().getApplicationContext();
        OptimizationGroup group = OptimizationManager.getInstance(context).getGroup("semi_manual");
        Map<String, Object> items = new HashMap<String, Object>();
        for (OptimizationItem item : group.getItems()) {
            items.put(item.key, item.value);
        }
        expectedGain = TimeEstimator.getInstance(context).estimate(items);
        optimizeButton.setEnabled(false);
        context.startService(new Intent(context, BAService.class));
    }

    @Override
    public void onStarted(BatchOptimizeManager.OptimizeOptions options) {
    }

    @Override
    public void onProgress(BatchOptimizeManager.OptimizeOptions options, final String item) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    int name = BatchOptimizeManager.getInstance(getActivity()).getItemNameRes(item);
                    progressView.setText(getString(ResourceIds.StringRes.ba_optimizing, getString(name)));
                }
            }
        });
    }

    @Override
    public void onEnded(BatchOptimizeManager.OptimizeOptions options, BatchOptimizeManager.OptimizeResult result) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    progressView.setText(getString(ResourceIds.StringRes.ba_optimize_done, format(expectedGain)));
                    optimizeButton.setEnabled(true);
                    showTimeLeft();
                }
            }
        });
    }

    @Override
    public void onTimeEstimated(long remainTime, int mode) {
        onTimeChanged(remainTime, mode);
    }

    @Override
    public void onTimeChanged(long remainTime, int mode) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    showTimeLeft();
                }
            }
        });
    }
}
