/*
 * Fans one event's attribute map out to every sink from a SinkProvider, giving each sink its own
 * copy. The result is true only when the data is non-empty and every sink returned true without
 * throwing. Debug mode in the shared AnalyticsContext turns on logging of the data and of sink
 * exceptions.
 */
package com.elmetor.analytics.framework.broadcast;

import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Broadcaster implements Broadcastable {

    public List<Sink> sinks = new ArrayList<>();

    /**
     * A null provider keeps the empty list, so every broadcast returns false.
     */
    public Broadcaster(SinkProvider sinkProvider) {
        if (sinkProvider != null) {
            sinks = sinkProvider.getSinks();
        }
    }

    @Override
    public boolean broadcast(final DataSource dataSource) {
        boolean result = false;

        if (this.sinks.size() == 0) {
            return result;
        }

        if (dataSource != null) {
            final Map<String, String> data = dataSource.getData();
            if (data != null && data.size() != 0 ) {

                if (AnalyticsContext.getInstance().isDebug()) {
                    JSONObject jsonObject = new JSONObject(data);
                    Log.d("Broadcaster","before::" + jsonObject.toString());
                }
                // Starts out true; a sink that returns false or throws flips it, but the loop
                // still reaches every remaining sink.
                result = true;

                for (Sink s : sinks) {
                    try {
                    	// Providing the snapshot-view of the data to all the sinks
                    	boolean res = s.send(new DataSource() {
			                // Copied once per sink, so a sink that changes its map cannot affect
			                // later sinks or the caller's event.
			                final Map<String, String> snapshot = new HashMap<>(data);

                    		@Override
                    		public Map<String, String> getData() {
                    			return snapshot;
                    		}
                    	});

                    	if(!res) 
                    		result = res;
                    }
                    catch (Exception e) {
                        if (AnalyticsContext.getInstance().isDebug()) {
                            Log.d("Broadcaster", e.getMessage());
                        }
                        result = false;
                    }
                }
            }
        }

        return result;
    }
}
