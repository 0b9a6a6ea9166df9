package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.net.Uri;

import com.zenrivio.dsf.common.ContentType;

/**
 * The stored MMS messages, by their subject.
 */
public class MmsEnumerator extends SmsEnumerator {
    public MmsEnumerator(Context context) {
        super(context, Uri.parse("content://mms"), ContentType.MMS.getTypeString(), "sub");
    }
}
