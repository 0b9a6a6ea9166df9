package com.zenrivio.csf.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Adds senders of the SMS inbox to a list, the latest message first.
 */
public class BWImportSmsFragment extends BWImportFragment {
    @Override
    protected Cursor query(ContentResolver resolver) {
        return resolver.query(Uri.parse("content://sms/inbox"), new String[]{"address"}, null, null, "date DESC");
    }
}
