package com.zenrivio.csf.frame;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/** Answers whether a number belongs to a contact, from the contacts provider. */
public class ContactsListFrame implements FirewallService {
    private Context context;

    @Override
    public void open(FirewallFrame frame) {
        context = frame.getContext();
    }

    @Override
    public void close() {
    }

    public boolean isContact(String number) {
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor c = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            if (c == null) {
                return false;
            }
            try {
                return c.moveToFirst();
            } finally {
                c.close();
            }
        } catch (Exception ex) {
            return false;
        }
    }
}
