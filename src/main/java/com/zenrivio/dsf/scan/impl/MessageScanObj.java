package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.net.Uri;

import com.zenrivio.dsf.scan.core.ScanObj;

import java.nio.charset.StandardCharsets;

/**
 * An SMS or MMS: id = its row id, path = its content uri; the body is what is scanned.
 */
public class MessageScanObj extends ScanObj {
    private final Context context;
    private final String body;

    public MessageScanObj(Context context, String contentType, String id, Uri uri, String body) {
        super(contentType, id, uri.toString());
        this.context = context.getApplicationContext();
        this.body = (body == null) ? "" : body;
    }

    @Override
    public byte[] getData() {
        return body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean delete(Object data) {
        return context.getContentResolver().delete(Uri.parse(getPath()), null, null) > 0;
    }
}
