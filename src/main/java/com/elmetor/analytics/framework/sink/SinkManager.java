/*
 * Builds the sink list from the per-sink configuration sections: each section's typeFullName is
 * loaded by reflection through Instantiator with the shared Context and that section, and the
 * resulting TelemetrySink is appended in list order. The first bad entry aborts construction with
 * an InitializationException, so a constructed SinkManager holds one sink per listed section.
 */
package com.elmetor.analytics.framework.sink;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.broadcast.Sink;
import com.elmetor.analytics.framework.broadcast.SinkProvider;
import com.elmetor.analytics.framework.configuration.Configuration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.reflection.Instantiator;

import java.util.ArrayList;
import java.util.List;

// Implements the creation of Sinks based on a configuration passed in by the client app.
public class SinkManager implements SinkProvider {

    private final List<Sink> sinks = new ArrayList<>();

    public SinkManager(Context context, Configuration configuration, List<Configuration> sinkList) throws InitializationException {
        if (sinkList == null) {
            throw new InitializationException("Invalid configuration - <telemetrySinks> key is not found!");
        }
        if (sinkList.size() == 0) {
            throw new InitializationException("Invalid configuration - <telemetrySinks> list is Empty!");
        }

        for (Configuration sinkConfig : sinkList) {
            String sinkTypeName = sinkConfig.getString("typeFullName");
            if (TextUtils.isEmpty(sinkTypeName)) {
                throw new InitializationException("Invalid configuration - <telemetrySinks> typeFullName is missing!");
            }

            TelemetrySink sink;
            try {
                sink = Instantiator.createInstance(sinkTypeName, context, sinkConfig);
            } catch (Exception ex) {
                // Instantiator lets constructor failures arrive wrapped in
                // InvocationTargetException, so a sink's own InitializationException is unwrapped
                // here to keep its message.
                if (ex.getCause() instanceof InitializationException) {
                    throw new InitializationException(ex.getCause().getMessage(), ex);
                }
                // Any other failure, including a ClassCastException when the class is not a
                // TelemetrySink, becomes this generic invalid-type error without the cause
                // attached.
                throw new InitializationException("Invalid configuration - <telemetrySinks> typeFullName <" + sinkTypeName + "> is invalid!");
            }

            if (sink != null) {
                sinks.add(sink);
            }
        }
    }

    @Override
    public List<Sink> getSinks() {
        // Returns the live internal list rather than a copy.
        return sinks;
    }
}
