package com.zenrivio.csf.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Adds numbers of the contacts to a list.
 */
public class BWImportContactsFragment extends BWImportFragment {
    @Override
    protected Cursor query(ContentResolver resolver) {
        return resolver.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.DISPLAY_NAME}, null, null, Phone.DISPLAY_NAME);
    }
}
