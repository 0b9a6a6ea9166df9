/*
 * Turns one report into one analytics event. The factory, a static method on Track, is called with
 * the report's "idio" field to create the event. Each other field is then applied through a setter
 * chosen by field name, and finish completes the event. The setters are built once in the
 * constructor from the event type's public methods that return a BaseEvent, using whatever
 * TrackerSetterFactory supplies for each.
 */
package com.zenrivio.report.analytics;

import android.util.Log;

import com.elmetor.analytics.framework.BaseEvent;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.report.Report;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class TrackerReportHandler implements ReportHandler {
    private final HashMap<String, TrackerSetter> setters = new HashMap<String, TrackerSetter>();
    private final Method factory;

    public TrackerReportHandler(Method factory) {
        this.factory = factory;
        final Method[] methods = factory.getReturnType().getMethods();
        for (Method method : methods) {
            if (BaseEvent.class.isAssignableFrom(method.getReturnType())) {
                TrackerSetter setter = TrackerSetterFactory.create(method);
                if (setter != null) {
                    this.setters.put(method.getName(), setter);
                }
            }
        }
    }

    private final TrackerSetter setterFor(String name) {
        final TrackerSetter ts = this.setters.get(name);
        // Fields with no matching method fall back to DirectTrackerSetter, so a field "foo" with
        // no foo method is added as the raw pair foo=value.
        return (ts != null) ? ts : DirectTrackerSetter.INSTANCE;
    }

    @Override
    public void handle(Report report) {
        try {
            String idio = report.getField("idio");
            // The null receiver relies on the factory being static, which registerTrackers
            // ensures. A missing idio field is passed as the empty string rather than null.
            final BaseEvent tracker = (BaseEvent)this.factory.invoke(
                    null,
                    new Object[] { idio != null ? idio : "" });

            for (Map.Entry<String, String> field : report.getFields()) {
                String key = field.getKey();
                // idio was already used to create the event, so it is not applied a second time.
                if ("idio".equals(key)  ) continue;
                TrackerSetter setter = this.setterFor(key);
                setter.setValue(tracker, key, field.getValue());
            }

            // finish is reached only when every field was set. An exception from any setter skips
            // it and drops the event.
            tracker.finish();
        } catch (Exception e) {
            // Any failure drops the whole event.
            if (Log2.isLoggable("TrackerReportHandler", Log.WARN)) {
                Log2.warn("TrackerReportHandler", "onReport(" + report + ")", e);
            }
        }
    }
}
