/*
 * Shows a floating panel that lists running apps and lets the user free memory, either by cleaning
 * everything at once or by closing one app at a time. loadData fetches the running-app list into
 * processes, which ProcessListAdapter renders and onItemClicked edits in place. Cleaning runs on
 * TaskExecutor. The button path posts its toast straight back through UiThread. On Android N and
 * later, the icon path stores its result in pendingFreedMemory and waits for the ProcessKiller
 * listener, which show registers and hide removes. A finished cleanup or a closed app broadcasts
 * an after-task intent and hides the window.
 */
package com.zenrivio.assistant.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.ads.AdLoader;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.assistant.share.ShareSessionUtils;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.memory.ProcessKiller.CleanListener;
import com.zenrivio.cleaner.memory.ProcessKiller.CleanMemState;
import com.zenrivio.cleaner.memory.ProcessKiller.CleanResult;
import com.zenrivio.component.MonetizationAdsConfig;
import com.zenrivio.floatingwindow.DetailsWindow;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.AppInfoUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.List;

/**
 * <code>MemoryDetailsWindow</code> defines delegate class to show detail view for memory
 * widget even.
 */
public class MemoryDetailsWindow extends DetailsWindow {
    /**
     * Set by the ProcessListAdapter constructor, so it stays null until loadData has built an
     * adapter.
     */
    protected LayoutInflater inflater;
    /**
     * Rows of the list. loadData fills it, the adapter reads it and onItemClicked removes entries,
     * so the adapter's count always follows this list.
     */
    private List<ProcessKiller.ProcessInfo> processes;
    /**
     * Looked up in show, and setCleanAnimation dereferences it, so show must run before any clean
     * state arrives.
     */
    private ImageView cleanIcon;
    /**
     * Written on the TaskExecutor thread by the icon click and read by the delayed CleanFinishPre
     * runnable. That runnable shows it once and resets it to 0, so a later finish without a new
     * clean shows no toast.
     */
    private int pendingFreedMemory;
    /**
     * Set true when the user clicks button 0 or a row, and reset to false in both show and hide.
     */
    private boolean listInteracted = false;

    /**
     * Passes on only the state. The CleanResult is ignored, because the amount freed is taken from
     * pendingFreedMemory instead.
     */
    private CleanListener cleanMemListener = new CleanListener() {
        @Override
        public void onStateChanged(CleanMemState _state, CleanResult result) {
            onCleanStateChanged(_state);
        }
    };

    public MemoryDetailsWindow(Context context) {
        super(context);
    }

    public MemoryDetailsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MemoryDetailsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Any value above 0 is formatted into the cleanup message, e.g. 120 produces that string with
     * 120 in it. A value of 0 or below, as returned after a failed clean, produces the no-cleanup
     * text.
     */
    private void showCleanResultToast(final long cleaned) {
        Context c = getContext();
        String emptyText = c.getString(ResourceIds.StringRes.assistant_no_memory_cleanup);
        String text;
        if (cleaned > 0) {
            text = c.getString(ResourceIds.StringRes.assistant_memory_cleanup, cleaned);
        } else {
            text = emptyText;
        }

        ToastFactory.createWithText(c, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Cleaning starts the icon animation. CleanFinishPre waits 800 ms so the animation stays
     * visible briefly, then stops it, shows the toast, hides the window and resets ProcessKiller's
     * clean state. Other states are ignored, and both runnables skip their work once getContext
     * returns null.
     */
    private void onCleanStateChanged(final CleanMemState state) {
        if (CleanMemState.Cleaning == state) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    Context c = getContext();
                    if (c != null) {
                        setCleanAnimation(true);
                    }
                }
            });
        } else if (CleanMemState.CleanFinishPre == state) {
            UiThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Context c = getContext();
                    if (c != null) {
                        setCleanAnimation(false);

                        if (pendingFreedMemory > 0) {
                            showCleanResultToast(pendingFreedMemory);
                            pendingFreedMemory = 0;
                        }

                        initViews();

                        ProcessKiller.getInstance(c).resetCleanState();
                    }
                }
            }, 800L);
        }
    }

    /**
     * On API 9 and above, the public application-details action is used with a package URI. Older
     * releases get an explicit settings component with the package name in two extras.
     * FLAG_ACTIVITY_NEW_TASK is set in both cases because the start comes from a view's context,
     * which need not be an Activity.
     */
    @SuppressLint("NewApi")
    private void openAppSettings(String pkgName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", pkgName, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchActivity(getContext(), intent);
        } else {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("pkg", pkgName);
            intent.putExtra(
                "com.android.settings.ApplicationPkgName", pkgName
            );
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchActivity(getContext(), intent);
        }
    }

    /**
     * Starting swaps in the animation resource and casts it unchecked, so that resource must be an
     * AnimationDrawable. Stopping catches ClassCastException because the icon may already hold the
     * static image, and then always sets that static image.
     */
    private void setCleanAnimation(boolean start) {
        ImageView view = cleanIcon;
        if (start) {
            view.setImageResource(ResourceIds.DrawableRes.assistant_anmi_cleanmem);
            ((AnimationDrawable) (view.getDrawable())).start();
        } else {
            try {
                ((AnimationDrawable) (view.getDrawable())).stop();
            } catch (ClassCastException e) {
                Log2.debug("MemoryDetailsWindow", "the animation is stopped currently!");
            }
            view.setImageResource(ResourceIds.DrawableRes.cleanmem6);
        }
    }

    /**
     * Sends one event for a closed app, with its label and versionName looked up from
     * PackageManager. If the lookup throws, both fields are sent as empty strings, and nothing is
     * sent when the report manager is unavailable.
     */
    private void reportCloseApp(String pkgName) {
        if (getContext() == null && pkgName == null) {
            return;
        }
        Context appContext = getContext().getApplicationContext();

        ReportManager2 manager = new ReportManagerDelegate(appContext);
        if (!manager.isAvailable2()) {
            return;
        }
        int memoryPercent = ProcessKiller.getInstance(appContext).getMemoryUsagePercent();
        // Integer division rounds down to the nearest ten, e.g. 67 becomes 60 and 9 becomes 0.
        memoryPercent = memoryPercent / 10 * 10;

        if (Log2.isLoggable("MemoryDetailsWindow", Log.DEBUG)) {
            Log2.debug("REPORT", "memory percent: " + memoryPercent);
        }

        PackageManager pm = appContext.getPackageManager();
        String appName = "";
        String appVersion = "";
        if (pm != null) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
                appName = (String) pm.getApplicationLabel(ai);
                appVersion = pm.getPackageInfo(pkgName, 0).versionName;
            } catch (Exception e) {
                Log2.warn("MemoryDetailsWindow", "reportEventCloseApp", e);
            }
        }

        if (Log2.isLoggable("MemoryDetailsWindow", Log.DEBUG)) {
            Log2.debug("REPORT", "app name: " + appName + ", app version: " + appVersion + ", pkg name: " + pkgName);
        }

        Report report = ReportBuilder.create("event");
        report.putField("event", "widget_memory_close_app");
        report.putField("category", "Memory");
        report.putField("action", "Close Memory Hogs");
        report.putField("feature", "Performance");
        report.putField("screen", "Widget - Low Memory");
        report.putField("trigger", "Widget");
        report.putField("interactive", String.valueOf(true));
        report.putField("userInitiated", String.valueOf(true));
        report.putField("desired", String.valueOf(true));
        report.putField("&cd13", appName);// app name
        report.putField("&cd14", appVersion);// app version
        report.putField("&cd15", pkgName);// package name
        report.putField("&cd18", String.valueOf(memoryPercent));// percent of memory
        manager.report2(report);
    }

    /**
     * Runs ProcessKiller.cleanMemory on the caller's thread and returns its value. Any exception
     * yields 0, which showCleanResultToast turns into the no-cleanup message. Both callers run it
     * inside TaskExecutor runnables, so the clean stays off the UI thread.
     */
    private int postStartLoad() {
        int percent;
        try {
            Context ct = getContext();
            ProcessKiller pk = ProcessKiller.getInstance(ct);
            percent = pk.cleanMemory();
        } catch (Exception e) {
            percent = 0;
        }

        return percent;
    }

    /**
     * Adds 1 to the share counter at SHARE_URIS[2] for each cleanup run.
     */
    private void postEndLoad() {
        ShareManager s = ShareManager.getInstance(getContext());
        s.increaseCount(ShareSessionUtils.SHARE_URIS[2], 1L);
    }

    /**
     * Ends the session rather than building views: it broadcasts the after-task intent with
     * after_task_ad_screen set to 2, then reports this view as hidden.
     */
    private void initViews() {
        Intent i = QuaveVexIntents.WIDGET_AFTER_TASK_RECEIVER.getIntent(getContext());
        i.putExtra("after_task_ad_screen", 2);
        getContext().sendBroadcast(i);
        notifyViewHidden();
    }

    /**
     * Buttons 1 and 2 are always hidden. From Android N, the icon replaces button 0, and its
     * result arrives through cleanMemListener, which is registered here and removed in hide.
     * Before N, button 0 becomes kill-all and the icon is hidden.
     */
    @Override
    public void show() {
        super.show();

        setButtonGone(1);
        setButtonGone(2);

        cleanIcon = (ImageView) findViewById(ResourceIds.IdRes.clean_mem_v24);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setButtonGone(0);
            cleanIcon.setVisibility(View.VISIBLE);
            cleanIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No toast is shown here. The CleanFinishPre callback shows pendingFreedMemory
                    // once ProcessKiller reports the finish.
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            pendingFreedMemory = postStartLoad();
                            postEndLoad();
                        }
                    });
                }
            });

            ProcessKiller.getInstance(getContext()).registerListener(cleanMemListener);
            setListTitleText(ResourceIds.StringRes.assistant_close_app_tip_v24);
        } else {
            setButtonText(0, ResourceIds.StringRes.assistant_memory_kill_all);
            cleanIcon.setVisibility(View.GONE);
            setListTitleText(ResourceIds.StringRes.assistant_close_app_tip);
        }

        setListTitleVisible(View.VISIBLE);

        ProcessKiller.getInstance(getContext()).updateStatus();

        listInteracted = false;
    }

    /**
     * The same panel layout is used on every API level; show and finishLoad switch which controls
     * are visible.
     */
    @Override
    protected void selectLayout() {
        this.layoutId = ResourceIds.LayoutRes.assistant_memory_sliding_down_panel_v24;
    }

    /**
     * Only button 0 is handled; other indices do nothing.
     */
    @Override
    public void onButtonClick(int which) {
        switch (which) {
            case 0:
                listInteracted = true;
                TaskExecutor.execute(new Runnable() {
                    public void run() {
                        Context c = getContext();

                        // Ads for the memory-boost placement are requested, 3 at a time, before
                        // cleaning, but only when that placement is enabled.
                        if (MonetizationAdsConfig.WIDGET_MEMORY_CLEANUP.isDisplayed(c)) {
                            AdLoader.getInstance().loadAds(c, c.getString(ResourceIds.StringRes.ad_placement_id_widget_memory_boost), 3);
                        }

                        // Unlike the icon path, the result is captured here and shown directly on
                        // the UI thread, and the window is closed right after.
                        final long cleanedSize = postStartLoad();
                        postEndLoad();
                        UiThread.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCleanResultToast(cleanedSize);
                                initViews();
                            }
                        });
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Builds a fresh adapter and fetches the running apps. With a null context nothing changes, so
     * adapter and processes keep their earlier values.
     */
    @Override
    protected void loadData() {
        Context context = getContext();

        if (context != null) {
            Log2.debug("MemoryDetailsWindow", "initListAdapter");
            adapter = new ProcessListAdapter(context);

            processes = ProcessKiller.getInstance(context).getRunningApps(1000);
        }
    }

    /**
     * The list panel is shown whenever it has rows, and always before N. Only on N and later with
     * an empty list is it hidden and the v24 texts used. For example, API 24 with 0 apps hides the
     * panel, while API 23 with 0 apps still shows it.
     */
    @Override
    protected void finishLoad() {
        if (adapter.getCount() > 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            setButtonText(0, ResourceIds.StringRes.assistant_memory_kill_all);
            setListTitleText(ResourceIds.StringRes.assistant_close_app_tip);
            setListPanelVisible(View.VISIBLE);
        } else {
            setButtonText(0, ResourceIds.StringRes.assistant_memory_kill_all_v24);
            setListTitleText(ResourceIds.StringRes.assistant_close_app_tip_v24);
            setListPanelVisible(View.GONE);
        }

        super.finishLoad();
    }

    /**
     * A touch on the row's remove icon closes that app, and any other touch opens its system
     * settings page. Both cases then fall through to the superclass handler.
     */
    @Override
    public void onItemClicked(AdapterView<?> parent, View view, int position, long id,
                              MotionEvent event) {
        Log2.debug("MemoryDetailsWindow", "onListChildClick");
        listInteracted = true;

        View removeButton = view.findViewById(ResourceIds.IdRes.remove);
        if (isTouchInside(event, (ImageView) removeButton)) {
            try {
                ProcessKiller.getInstance(getContext()).killProcesses(processes.get(position).processList);
                reportCloseApp(processes.get(position).packageName);
            } catch (Exception e) {
                Log2.debug("MemoryDetailsWindow", "Kill process failed!", e);
            }

            // The row is removed even when killing or reporting threw, so the list drops the app
            // either way.
            processes.remove(position);
            adapter.notifyDataSetChanged();

            requestRelayout();

            // The empty state is shown once the last row goes, although initViews then hides the
            // window regardless.
            if (processes.size() <= 0) {
                showEmpty();
            }
            Log2.debug("MemoryDetailsWindow", "remove click");

            initViews();
        } else {
            try {
                // Uses the first package of the entry's first process. An empty process or package
                // list throws, and the error is only logged.
                String pkgName = processes.get(position).processList.get(0).pkgList[0];
                openAppSettings(pkgName);
            } catch (Exception e) {
                Log2.error("MemoryDetailsWindow", "failed in show app details.");
            }
            Log2.debug("MemoryDetailsWindow", "detail click");
        }

        super.onItemClicked(parent, view, position, id, event);
    }

    /**
     * Reads the outer processes list directly, so that list must be set before the adapter is
     * queried. getItemId simply returns the position.
     */
    class ProcessListAdapter extends BaseAdapter {
        /**
         * Cached on each row view through setTag, so recycled rows skip the findViewById lookups.
         */
        class ProcessRowHolder {
            View detailView;
            TextView nameView;
        }

        public ProcessListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return processes.size();
        }

        public Object getItem(int position) {
            return processes.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            ProcessRowHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(ResourceIds.LayoutRes.assistant_app_list_item, null);

                holder = new ProcessRowHolder();
                holder.detailView = convertView.findViewById(ResourceIds.IdRes.detail);
                holder.nameView = (TextView) convertView.findViewById(ResourceIds.IdRes.name);

                convertView.setTag(holder);
            } else {
                holder = (ProcessRowHolder) convertView.getTag();
            }

            // set app icon
            Drawable icon = AppInfoUtils.getAppIcon(getContext(), processes.get(position).packageName);
            // When no icon is found, the image view keeps whatever it held before.
            if (icon != null) {
                ImageView networkIcon = (ImageView) holder.detailView;
                networkIcon.setImageDrawable(icon);
            }

            // set app name
            holder.nameView.setText(processes.get(position).appName);
            Log2.debug("MemoryDetailsWindow", "app name: " + processes.get(position).appName);

            return convertView;
        }
    }

    /**
     * Unregisters the listener only on N and later, matching the registration in show.
     */
    @Override
    public void hide() {
        listInteracted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ProcessKiller.getInstance(getContext()).unregisterListener(cleanMemListener);
        }
        ProcessKiller.getInstance(getContext()).updateStatus();
        super.hide();
    }
}
