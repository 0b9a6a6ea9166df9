package com.zenrivio.report.xml;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Formats the values of the instrumentation report's attributes.
 */
final class InstrumentationFormatter {
    private InstrumentationFormatter() {
    }

    /** The machine id: a name-based UUID of the device id, the same for the same device. */
    static String deviceIdToUuid(String deviceId) {
        return UUID.nameUUIDFromBytes((deviceId == null ? "" : deviceId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** A time in milliseconds as an ISO 8601 UTC date, e.g. 2024-01-31T12:00:00Z. */
    static String formatTimestamp(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** A report field's value as an attribute value; a missing value is empty. */
    static String formatValue(String key, String value) {
        return value == null ? "" : value;
    }
}
