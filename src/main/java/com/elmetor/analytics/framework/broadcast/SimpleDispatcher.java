/*
 * Keeps the sink list of a SinkProvider, captured at construction; it defines no send path of its
 * own.
 */
package com.elmetor.analytics.framework.broadcast;

import java.util.ArrayList;
import java.util.List;

public class SimpleDispatcher implements Dispatcher {

    private static final String TAG = SimpleDispatcher.class.getSimpleName();

    private List<Sink> sinks = new ArrayList<>();

    public SimpleDispatcher(SinkProvider sinkProvider) {
        // A null provider or a null list keeps the empty default.
        if (sinkProvider != null && sinkProvider.getSinks() != null) {
            this.sinks = sinkProvider.getSinks();
        }
    }


}
