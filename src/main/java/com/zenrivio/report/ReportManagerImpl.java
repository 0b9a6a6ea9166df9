/*
 * Framework item that holds the report channels and the dispatcher declared as children during
 * inflation, and passes reports to them. reload initializes every channel through the dispatcher
 * before the base reload runs. report2 and isAvailable2 first call checkInitialized and then let
 * the dispatcher visit the channels.
 */
package com.zenrivio.report;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.BaseFrameworkItem;
import com.zenrivio.android.inflater.Inflater;

public class ReportManagerImpl extends BaseFrameworkItem implements Inflater.Container<Object>, ReportManager2 {
    private ReportDispatcher dispatcher;
    private final ListItemStore<ReportChannel> channels = new ListItemStore<ReportChannel>();

    public ReportManagerImpl(Context context) {
        this(context, null);
    }

    public ReportManagerImpl(Context context, AttributeSet attrs) {
        super(context);
        // A ReportBroadcaster is the default until a ReportDispatcher child replaces it, and if
        // several are added the last one wins.
        dispatcher = new ReportBroadcaster(context);
    }

    @Override
    public void onFinishInflate() {}

    @Override
    public void addChild(Object item) {
        if (item instanceof ReportChannel) {
            channels.add((ReportChannel)item);
        }
        else if (item instanceof ReportDispatcher) {
            dispatcher = (ReportDispatcher) item;
        }
        else if (Log2.isLoggable("ReportManagerImpl", Log.WARN)) {
            Log2.warn("ReportManagerImpl", "addItem() doens't support " + item.getClass());
        }
    }

    @Override
    public void reload() {
        dispatcher.initAll(channels.getItems());
        super.reload();
    }

    @Override
    public boolean isAvailable2() {
        checkInitialized(true);
        return dispatcher.isAnyAvailable(channels.getItems());
    }

    @Override
    public String getName2() {
        // This is the same string ReportManagerDelegate passes to findItem.
        return "mfe.reporting";
    }

    @Override
    public void report2(Report report) {
        checkInitialized(true);
        // prepare runs once here, before any channel or adapter sees the report, so every channel
        // gets the same prepared instance unless an adapter copies it.
        report.prepare();
        dispatcher.reportAll(channels.getItems(), report);
    }
}
