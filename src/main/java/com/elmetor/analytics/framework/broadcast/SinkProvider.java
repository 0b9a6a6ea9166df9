/*
 * Supplies the list of sinks that broadcasting and dispatching iterate over.
 */
package com.elmetor.analytics.framework.broadcast;

import java.util.List;

public interface SinkProvider {
    List<Sink> getSinks();
}
