package com.ixsarix.backup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.zenrivio.resources.ResourceIds;

/**
 * The kinds of data that are backed up and restored; mnType is the number stored with each record.
 * Contacts, text messages and call logs are read from the phone's providers (mUri, with the record id
 * first in mstrColsForHash); the other kinds have no reader of their own.
 */
public enum DataTypes {
    CONTACTS(0, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            new String[] { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER },
            ResourceIds.StringRes.ws_backup_type_contacts, ResourceIds.PluralsRes.ws_backup_items_contacts),
    SMS(1, Telephony.Sms.CONTENT_URI,
            new String[] { Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.BODY },
            ResourceIds.StringRes.ws_backup_type_sms, ResourceIds.PluralsRes.ws_backup_items_sms),
    CALL_LOGS(2, CallLog.Calls.CONTENT_URI,
            new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION },
            ResourceIds.StringRes.ws_backup_type_call_logs, ResourceIds.PluralsRes.ws_backup_items_call_logs),
    CONTACTS2(3), APPTS(4), PHOTOS(5), PHOTOS_MC(6), VIDEOS(7), VIDEOS_MC(8);

    public final int mnType;
    public final Uri mUri;
    public final String[] mstrColsForHash;
    private final int typeName;
    private final int itemNames;

    DataTypes(int type) {
        this(type, null, null, 0, 0);
    }

    DataTypes(int type, Uri uri, String[] cols, int typeName, int itemNames) {
        mnType = type;
        mUri = uri;
        mstrColsForHash = cols;
        this.typeName = typeName;
        this.itemNames = itemNames;
    }

    /** The record at the cursor as it is sent and remembered: its columns after the id, tab-separated (tabs, line ends and backslashes escaped). */
    public String buildPayload(Context context, Cursor cursor) {
        StringBuilder payload = new StringBuilder();
        for (int i = 1; i < cursor.getColumnCount(); i++) {
            String value = cursor.getString(i);
            payload.append(i > 1 ? "\t" : "").append(value == null ? "" : value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n"));
        }
        return payload.toString();
    }

    public String getTypeName(Context context) {
        return context.getString(typeName);
    }

    /** The noun for count records of this kind, e.g. "contacts". */
    public String getItemName(Context context, int count) {
        return context.getResources().getQuantityString(itemNames, count);
    }
}
