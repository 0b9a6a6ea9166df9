/*
 * Base for a floating panel that shows a horizontal list loaded off the UI thread, with positive,
 * negative and more-info buttons. show() marks the window as loading, binds the inflated views and
 * calls refresh(). refresh() runs loadData() on a TaskExecutor thread between startLoad() and
 * finishLoad(), and both of those are posted to the UI thread. Three atomic flags coordinate this:
 * loading gates the posted UI work after hide(), updating keeps one load in flight, and
 * pendingUpdate queues one more refresh.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.resources.R;
import com.zenrivio.widget.HorizontalListView;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DetailsWindow extends AbstractBaseAssistantView implements View.OnClickListener {

    protected BaseAdapter adapter;
    protected int layoutId;
    private HorizontalListView listView;
    private View emptyPanel;
    private View loadingPanel;

    /**
     * True from show() until hide(); the posted start and finish steps check it so they leave a
     * hidden window's views alone.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Set from the moment refresh() queues a task until its posted finish step ends; a refresh()
     * in that span only sets pendingUpdate.
     */
    private AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * Consumed on the UI thread after the finish step, which then starts one more refresh; any
     * number of requests during a load collapse into that single follow-up.
     */
    private AtomicBoolean pendingUpdate = new AtomicBoolean(false);

    public DetailsWindow(Context context) {
        this(context, null);
    }

    public DetailsWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetailsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Called before inflation so an override can change layoutId; it runs inside this
        // constructor, before any subclass field initializers.
        selectLayout();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates with this view as root, so findViewById on the window reaches the panel's
        // children.
        inflater.inflate(layoutId, this);
    }

    /**
     * Posted because the caller runs on the executor thread; the loading check skips the reset if
     * hide() ran in between.
     */
    private void postStartLoad() {
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                if (loading.get()) {
                    startLoad();
                }
            }
        });
    }

    private void postEndLoad() {
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                // finishLoad dereferences adapter, so it is skipped when adapter is null, and the
                // loading panel then stays shown.
                if (loading.get() && adapter != null) {
                    finishLoad();
                }
                // Cleared only after the finish step has run on the UI thread, so a refresh()
                // arriving at any point in the load, posted steps included, is queued instead of
                // overlapping.
                updating.set(false);
                if (pendingUpdate.get()) {
                    pendingUpdate.set(false);
                    refresh();
                }
            }
        });
    }

    /**
     * startLoad and finishLoad use these fields, so this must run before any load step; hide()
     * later detaches the two listeners set here.
     */
    private void initViews() {
        listView = ((HorizontalListView) findViewById(R.id.HorizontalList));
        emptyPanel = findViewById(R.id.empty_panel);
        loadingPanel = findViewById(R.id.loading_panel);
        listView.setItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        refresh();
    }

    @Override
    public void show() {
        super.show();
        // Set before initViews() starts the first refresh, so the posted steps of that load update
        // the views.
        loading.set(true);
        initViews();
        setNegativeButton(getResources().getString(R.string.assistant_keep_all), this);
        setPositiveButton(getResources().getString(R.string.assistant_remove_all), this);
        setMoreInfo(getResources().getText(R.string.assistant_more_info), this);
    }

    /**
     * Button types: 0 = positive, 1 = negative, 2 = more info.
     */
    public void onButtonClick(int which) {
    }

    /**
     * Codes outside 0, 1 and 2 are ignored; resource is a string resource id given to
     * TextView.setText.
     */
    public void setButtonText(int which, int resource) {
        if (which == 1) {
            Button negButton = (Button) findViewById(R.id.negative);
            negButton.setText(resource);
        } else if (which == 2) {
            TextView moreInfo = (TextView) findViewById(R.id.moreinfo);
            moreInfo.setText(resource);
        } else if (which == 0) {
            Button posButton = (Button) findViewById(R.id.positive);
            posButton.setText(resource);
        }
    }

    /**
     * Only codes 0 and 1 are handled; for 2 or any other code btnView stays null and nothing
     * changes.
     */
    protected void setButtonEnabled(int which, boolean isEnabled) {
        View btnView = null;
        if (which == 0) {
            btnView = findViewById(R.id.positive);
        } else if (which == 1) {
            btnView = (Button) findViewById(R.id.negative);
        }
        if (btnView != null) {
            btnView.setEnabled(isEnabled);
        }
    }

    /**
     * Kept in fields so hide() can detach them; both only forward to the overridable hooks below.
     */
    private HorizontalListView.ItemClickListener itemClickListener = new HorizontalListView.ItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id, MotionEvent e) {
            onItemClicked(parent, view, position, id, e);
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return onItemLongClicked(parent, view, position, id);
        }
    };

    public void onItemClicked(AdapterView<?> parent, View view, int position, long id, MotionEvent e) {
    }

    public void setMoreInfo(CharSequence text, View.OnClickListener listener) {
        TextView moreInfo = (TextView) findViewById(R.id.moreinfo);
        // TextUtils.isEmpty is true for null as well as an empty string; hiding keeps the link's
        // previous text and listener.
        if (TextUtils.isEmpty(text)) {
            moreInfo.setVisibility(View.GONE);
        } else {
            moreInfo.setVisibility(View.VISIBLE);
            moreInfo.setText(text);
            moreInfo.setOnClickListener(listener);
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

    /**
     * Both the rectangle and the touch point are in screen coordinates. Example: a 50x30 view at
     * screen (100, 200) gives x 100..150 and y 200..230; Rect.contains accepts raw (149, 229) but
     * not (150, 229), because right and bottom are exclusive.
     */
    protected boolean isTouchInside(MotionEvent e, View view) {
        Rect rect = new Rect();
        int[] location = new int[2];
        int rectX;
        int rectY;

        view.getLocationOnScreen(location);
        rectX = location[0];
        rectY = location[1];
        rect.set(rectX, rectY, rectX + view.getWidth(), rectY + view.getHeight());

        int x = (int) e.getRawX(), y = (int) e.getRawY();

        return rect.contains(x, y);
    }

    public boolean onItemLongClicked(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * Clearing loading and adapter turns any still-posted load step into a no-op; listView is only
     * assigned in initViews, so hide() assumes show() has run.
     */
    @Override
    public void hide() {
        super.hide();
        listView.setItemClickListener(null);
        listView.setOnItemLongClickListener(null);
        loading.set(false);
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

    /**
     * The constructor inflates whatever layoutId holds after this call.
     */
    protected void selectLayout() {
        layoutId = R.layout.assistant_sliding_down_panel;
    }

    /**
     * Runs on a TaskExecutor thread, not the UI thread, between the posted startLoad and
     * finishLoad steps.
     */
    protected abstract void loadData();

    /**
     * An empty adapter shows the empty panel and leaves the list disabled as startLoad left it; a
     * non-empty one re-enables the list.
     */
    protected void finishLoad() {
        Log2.debug("DetailsWindow", "endLoad");
        listView.setAdapter(adapter);

        if (adapter.getCount() <= 0) {
            emptyPanel.setVisibility(View.VISIBLE);
        } else {
            listView.setEnabled(true);
        }

        loadingPanel.setVisibility(View.GONE);
        setButtonEnabled(0, true);
        setButtonEnabled(1, true);
        requestRelayout();
    }

    /**
     * Clears and disables the list and buttons 0 and 1 so stale content cannot be acted on while
     * loadData runs.
     */
    protected void startLoad() {
        Log2.debug("DetailsWindow", "startLoad");
        listView.setAdapter(null);
        listView.setEnabled(false);
        emptyPanel.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        setButtonEnabled(0, false);
        setButtonEnabled(1, false);
        requestRelayout();
    }

    /**
     * Starts at most one background load at a time; a call during a load only sets pendingUpdate.
     */
    public void refresh() {
        if (updating.get()) {
            pendingUpdate.set(true);
        } else {
            updating.set(true);
            TaskExecutor.execute(new TraceableRunnable("AM", "update") {
                @Override
                public void run() {
                    // Requests made after refresh() queued this task but before it ran are covered
                    // by the load that follows, so they are dropped here.
                    pendingUpdate.set(false);
                    postStartLoad();
                    loadData();
                    postEndLoad();
                }
            }, 1);
        }
    }

    /**
     * The null check covers a call before show() has bound the views.
     */
    public void showEmpty() {
        if (emptyPanel != null) {
            emptyPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Codes match onButtonClick's: positive 0, negative 1, more info 2; clicks on other views
        // are ignored.
        int viewId = v.getId();
        if (viewId == R.id.negative) {
            onButtonClick(1);
        } else if (viewId == R.id.positive) {
            onButtonClick(0);
        } else if (viewId == R.id.moreinfo) {
            onButtonClick(2);
        }
    }

    @Override
    public void onLicenseChanged() {

    }

    /**
     * Set the Button Gone
     * 
     * @param which button type to be set gone
     */
    public void setButtonGone(int which) {
        if (which == 1) {
            findViewById(R.id.negative).setVisibility(View.GONE);
        } else if (which == 2) {
            findViewById(R.id.moreinfo).setVisibility(View.GONE);
        } else if (which == 0) {
            findViewById(R.id.positive).setVisibility(View.GONE);
        }
    }

    /**
     * Set the Button Visible
     * 
     * @param which button type to be set visible
     */
    public void setButtonVisible(int which) {
        if (which == 1) {
            findViewById(R.id.negative).setVisibility(View.VISIBLE);
        } else if (which == 2) {
            findViewById(R.id.moreinfo).setVisibility(View.VISIBLE);
        } else if (which == 0) {
            findViewById(R.id.positive).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the panel view visible
     * 
     * @param visible panel visible or gone
     */
    public void setListPanelVisible(int visible) {
        final View listPanelView = findViewById(R.id.list_panel);
        listPanelView.setVisibility(visible);
    }

    /**
     * Set the title in list panel
     * 
     * @param strID the id of title
     */
    public void setListTitleText(int strID) {
        final TextView listTitle = (TextView) findViewById(R.id.list_title);
        listTitle.setText(strID);
    }

    /**
     * Set the title in list panel
     * 
     * @param visible title visible or gone.
     */
    public void setListTitleVisible(int visible) {
        final TextView listTitle = (TextView) findViewById(R.id.list_title);
        listTitle.setVisibility(visible);
    }

    public void setText(String val) {
        ((TextView) findViewById(R.id.panel)).setText(val);
    }
}
