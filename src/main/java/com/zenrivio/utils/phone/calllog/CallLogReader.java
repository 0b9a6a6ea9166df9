package com.zenrivio.utils.phone.calllog;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

/**
 * Reads the phone's call log.
 */
public class CallLogReader {
    private final Context context;

    public CallLogReader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * True when the call log has no row, or cannot be read.
     */
    public boolean isEmpty() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls._ID}, null, null, null);
            return cursor == null || cursor.getCount() <= 0;
        } catch (Exception e) {
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
