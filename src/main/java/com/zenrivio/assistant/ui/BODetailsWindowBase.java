/*
 * Builds a floating details panel for the battery optimizer from an inflated layout that holds a
 * list area, empty and loading panels, and positive, negative and more-info buttons. show() marks
 * the view attached, binds the views and calls reload(), which runs loadData() through
 * TaskExecutor. The start and finish callbacks go through UiThread and touch views only while the
 * panel is attached. Subclasses supply the layout in initLayoutId(), fill the protected adapter in
 * loadData(), and react through onButtonClick() and onItemClick(). Two flags keep one load in
 * flight and fold requests made meanwhile into a single follow-up run.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.floatingwindow.AbstractBaseAssistantView;
import com.zenrivio.resources.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * Base class for the battery optimizer details window
 *
 */
public class BODetailsWindowBase extends AbstractBaseAssistantView implements View.OnClickListener {
    private static final String TAG = "DetailsWindow";

    /**
     * Layout resource inflated by the constructor; initLayoutId() sets it, and subclasses override
     * that method to use a different layout.
     */
    protected int layoutId;
    private View emptyPanel;
    private View loadingPanel;
    private LinearLayout listContainer;

    /**
     * True between show() and hide(); the load callbacks check it so that a panel hidden mid-load
     * is not updated.
     */
    private AtomicBoolean attached = new AtomicBoolean(false);
    // state of the background data load
    private AtomicBoolean loadRunning = new AtomicBoolean(false);
    /**
     * Set when reload() is called while a load is running; the finish callback clears it and calls
     * reload() once, so several requests made during one load collapse into a single extra load.
     */
    private AtomicBoolean reloadPending = new AtomicBoolean(false);

    /**
     * Set by subclasses and read by populateList() and onEndLoad(); hide() nulls it, after which
     * onEndLoad() hides the list.
     */
    protected BaseAdapter adapter;

    public BODetailsWindowBase(Context context) {
        this(context, null);
    }

    public BODetailsWindowBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BODetailsWindowBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This runs while a subclass's super() call is still in progress, before that subclass's
        // field initializers, so an override should only assign layoutId; it must also come before
        // inflate, which reads layoutId.
        initLayoutId();
        LayoutInflater.from(context).inflate(layoutId, this);
    }

    /**
     * Hands onStartLoad() to UiThread and skips it if the panel was hidden in the meantime.
     */
    private void notifyStartLoad() {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( attached.get() ) {
                    onStartLoad();
                }
            }
        });
    }

    /**
     * Posted at the end of every load, including failed ones. The attached check guards only the
     * view updates; the running flag is always cleared, and a pending request then starts the next
     * load from inside this runnable.
     */
    private void onLoadFinished() {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( attached.get() ) {
                    onEndLoad();
                }
                loadRunning.set(false);
                if ( reloadPending.get() ) {
                    reloadPending.set(false);
                    reload();
                }
            }
        });
    }

    private void bindViews() {
        listContainer = (LinearLayout)findViewById(R.id.HorizontalList);
        emptyPanel = findViewById(R.id.empty_panel);
        loadingPanel = findViewById(R.id.loading_panel);
        // The views are looked up before reload() so the start and end callbacks have panels to
        // update.
        reload();
    }

    /**
     * Rebuilds every row from scratch: old children are removed and each adapter position gets a
     * new view with no convertView, so row views are never reused between loads.
     */
    private void populateList() {
        listContainer.removeAllViews();
        if ( adapter != null ) {
            for ( int i = 0;i < adapter.getCount();i++ ) {
                View view = adapter.getView(i, null, listContainer);
                listContainer.addView(view);
                // Copied into a final local so that each click listener keeps its own row index.
                final int position = i;
                view.setOnClickListener( new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The adapter may have been nulled by hide() after the rows were built.
                        if ( adapter != null ) {
                            onItemClick(listContainer, view, position, adapter.getItemId(position));
                        }
                    }
                });
            }
        }
    }

    @Override
    public void show() {
        super.show();
        // attached has to be true before bindViews() starts the first load, or the start and end
        // callbacks would be skipped.
        attached.set(true);
        bindViews();
        // All three controls route to onClick() on this view, which maps them to onButtonClick()
        // indices.
        setNegativeButton(getResources().getString(R.string.assistant_keep_all), this);
        setPositiveButton(getResources().getString(R.string.assistant_remove_all), this);
        setMoreInfo(getResources().getText(R.string.assistant_more_info), this);
    }

    public void onButtonClick(int which) {
    }

    /**
     * Index 0 is the positive button, 1 the negative button and 2 the more-info text; any other
     * value changes nothing.
     */
    public void setButtonText(int index, int resId) {
        View view = null;
        if (index == 0) {
            view = findViewById(R.id.positive);
            ((Button)view).setText(resId);
        } else if (index == 1) {

            view = findViewById(R.id.negative);
            ((Button)view).setText(resId);
        } else if (index == 2) {
            view = findViewById(R.id.moreinfo);
            ((TextView)view).setText(resId);
        }
    }

    /**
     * Only indices 0 and 1 are handled; any other index leaves view null and is ignored.
     */
    protected void setButtonEnabled(int index, boolean flag) {
        View view = null;
        if ( index == 0 ) {
            view = findViewById(R.id.positive);
        } else if (index == 1) {
            view = (Button)findViewById(R.id.negative);
        }
        if (view != null) {
            view.setEnabled(flag);
        }
    }

    public void onItemClick(LinearLayout l, View v, int position, long id) {
    }

    public void setMoreInfo(CharSequence text, View.OnClickListener listener) {

        TextView info = (TextView) findViewById(R.id.moreinfo);
        // A null or empty text hides the control instead of showing it blank; the two button
        // setters follow the same rule.
        if (TextUtils.isEmpty(text)) {
            info.setVisibility(View.GONE);
        } else {
            info.setVisibility(View.VISIBLE);
            info.setText(text);
            info.setOnClickListener(listener);
        }
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        Button negativeBtn = (Button) findViewById(R.id.negative);
        if (TextUtils.isEmpty(text)) {
            negativeBtn.setVisibility(View.GONE);
        } else {
            negativeBtn.setVisibility(View.VISIBLE);
            negativeBtn.setText(text);
            negativeBtn.setOnClickListener(listener);
        }
    }

    @Override
    public void hide() {
        super.hide();
        // Clearing attached stops in-flight load callbacks from touching views, and dropping the
        // adapter makes a later onEndLoad() hide the list.
        attached.set(false);
        adapter = null;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        Button positiveBtn = (Button) findViewById(R.id.positive);
        if (TextUtils.isEmpty(text)) {
            positiveBtn.setVisibility(View.GONE);
        } else {
            positiveBtn.setVisibility(View.VISIBLE);
            positiveBtn.setText(text);
            positiveBtn.setOnClickListener(listener);
        }
    }

    protected void loadData() {
    }

    /**
     * With an adapter, the list stays visible and the empty panel appears when the adapter has no
     * items; without one, the list is hidden. In every case the loading panel is hidden and both
     * buttons are re-enabled.
     */
    protected void onEndLoad() {
        Log2.debug(TAG, "endLoad");
        populateList();
        if ( adapter != null ) {
            listContainer.setVisibility(VISIBLE);
            if ( adapter.getCount() <= 0 ) {
                emptyPanel.setVisibility(View.VISIBLE);
            } else {
                listContainer.setEnabled(true);
            }
        } else {
            listContainer.setVisibility(GONE);
        }
        loadingPanel.setVisibility(View.GONE);
        setButtonEnabled(0, true);
        setButtonEnabled(1, true);
        requestRelayout();
    }

    protected void initLayoutId() {
        layoutId = R.layout.assistant_bo_sliding_down_panel;
    }

    /**
     * Counterpart of onEndLoad(): it disables the list and buttons 0 and 1 and shows the loading
     * panel until the load ends.
     */
    protected void onStartLoad() {
        Log2.debug(TAG, "startLoad");
        listContainer.setEnabled(false);
        emptyPanel.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        setButtonEnabled(0, false);
        setButtonEnabled(1, false);
        requestRelayout();
    }

    /**
     * Example: a call made during a load only sets reloadPending; when that load finishes,
     * onLoadFinished() sees the flag and calls reload() again. loadRunning is set on the calling
     * thread before the task is queued, so a second call made right afterwards already counts as
     * running.
     */
    public void reload() {
        if ( loadRunning.get() ) {
            reloadPending.set(true);
        } else {
            loadRunning.set(true);
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Requests made between queueing and starting this task are covered by the
                    // task itself, so the pending flag is cleared here.
                    reloadPending.set(false);

                    notifyStartLoad();
                    try {
                        loadData();
                    } catch ( Exception e ) {
                        // Failures are only logged; the finally block still ends the load, so the
                        // flag is released and the panel leaves its loading state.
                        Log2.debug(TAG, "exception happened when load data ", e);
                    } finally {
                        onLoadFinished();
                    }
                }
            }, 1);
        }
    }

    @Override
    public void onClick(View view) {
        // Maps the clicked view back to the same indices setButtonText() uses: positive 0,
        // negative 1, more-info 2.
        int id = view.getId();
        if (id == R.id.negative) {
            onButtonClick(1);
        } else if (id == R.id.positive) {
            onButtonClick(0);
        } else if (id == R.id.moreinfo) {
            onButtonClick(2);
        }
    }

    @Override
    public void onLicenseChanged() {

    }

    /**
     * Uses the same index mapping as setButtonText(); unknown indices do nothing.
     */
    public void setButtonGone(int which) {
        if (which == 1) {
            findViewById(R.id.negative).setVisibility(GONE);
        } else if (which == 2) {
            findViewById(R.id.moreinfo).setVisibility(GONE);
        } else if (which == 0) {
            findViewById(R.id.positive).setVisibility(GONE);
        }
    }

    public void setButtonVisible(int which) {
        if (which == 1) {
            findViewById(R.id.negative).setVisibility(VISIBLE);
        } else if (which == 2) {
            findViewById(R.id.moreinfo).setVisibility(VISIBLE);
        } else if (which == 0) {
            findViewById(R.id.positive).setVisibility(VISIBLE);
        }
    }

    public void setListTitleText(int resId) {
        ((TextView)findViewById(R.id.list_title)).setText(resId);
    }

    public void setListTitleVisible(int visible) {
        ((TextView)findViewById(R.id.list_title)).setVisibility(visible);
    }

    public void setText(String text) {
        ((TextView)findViewById(R.id.panel)).setText(text);
    }
}
