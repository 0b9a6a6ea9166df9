package com.zenrivio.csf.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog.Calls;

/**
 * Adds numbers of the call log to a list, the latest call first.
 */
public class BWImportCallFragment extends BWImportFragment {
    @Override
    protected Cursor query(ContentResolver resolver) {
        return resolver.query(Calls.CONTENT_URI, new String[]{Calls.NUMBER, Calls.CACHED_NAME}, null, null, Calls.DATE + " DESC");
    }
}
