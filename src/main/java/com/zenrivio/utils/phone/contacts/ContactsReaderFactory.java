package com.zenrivio.utils.phone.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Creates the ContactsReader of the platform's contacts provider.
 */
public final class ContactsReaderFactory {
    private ContactsReaderFactory() {
    }

    public static ContactsReader create(Context context) {
        final Context appContext = context.getApplicationContext();
        return new ContactsReader() {
            @Override
            public boolean isEmpty() {
                // Only contacts with a phone number count; an unreadable provider is empty.
                Cursor cursor = null;
                try {
                    cursor = appContext.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone._ID}, null, null, null);
                    return cursor == null || cursor.getCount() <= 0;
                } catch (Exception e) {
                    return true;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        };
    }
}
