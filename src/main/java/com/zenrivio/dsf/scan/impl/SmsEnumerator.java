package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ObjectEnumerator;

/**
 * The stored SMS messages; none when they cannot be read.
 */
public class SmsEnumerator extends ObjectEnumerator {
    protected final Context context;
    private final Uri uri;
    private final String type;
    private final String bodyColumn;

    public SmsEnumerator(Context context) {
        this(context, Uri.parse("content://sms"), ContentType.SMS.getTypeString(), "body");
    }

    SmsEnumerator(Context context, Uri uri, String type, String bodyColumn) {
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.type = type;
        this.bodyColumn = bodyColumn;
    }

    @Override
    public String getContentType() {
        return type;
    }

    @Override
    public boolean enumerate(Visitor visitor) {
        Cursor c;
        try {
            c = context.getContentResolver().query(uri, new String[] {"_id", bodyColumn}, null, null, null);
        } catch (RuntimeException e) {
            return true;
        }
        if (c == null) {
            return true;
        }
        try {
            while (c.moveToNext()) {
                String id = c.getString(0);
                if (!visitor.visit(new MessageScanObj(context, type, id,
                        Uri.withAppendedPath(uri, id), c.getString(1)))) {
                    return false;
                }
            }
        } finally {
            c.close();
        }
        return true;
    }
}
