package com.zenrivio.csf.frame;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenrivio.android.diagnostics.Log2;

/**
 * Holds the incoming MMS rules, synced from "csf.settings", and watches the MMS inbox: a new MMS
 * from a sender the rules block is deleted and logged.
 */
public class InMmsFilterFrame extends AbsFirewallPrefs<ContentObserver, OutcallRules> {
    private static final Uri MMS = Uri.parse("content://mms");
    private static final Uri INBOX = Uri.parse("content://mms/inbox");
    /** The address type of an MMS's sender (PduHeaders.FROM). */
    private static final String FROM = "137";

    private FirewallFrame frame;
    /** The highest inbox id seen; only messages above it are new. */
    private long lastId = 0;

    public InMmsFilterFrame() {
        super("com.zenrivio.csf.inmmsfilter");
    }

    private class MmsFilter extends ContentObserver {
        MmsFilter(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (isEnabled()) {
                filterNewMessages(frame.getContext().getContentResolver());
            }
        }
    }

    private void filterNewMessages(ContentResolver resolver) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(INBOX, new String[]{"_id"}, "_id > ?", new String[]{String.valueOf(lastId)}, "_id");
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                lastId = Math.max(lastId, id);
                String sender = getSender(resolver, id);
                if (sender != null && strategy.matches(sender)) {
                    resolver.delete(Uri.withAppendedPath(MMS, String.valueOf(id)), null, null);
                    CallLogService log = (CallLogService) frame.getService2(FirewallFrame.Service.CallLog);
                    if (log != null) {
                        log.log(sender, CallLogService.TYPE_MMS);
                    }
                }
            }
        } catch (Exception e) {
            Log2.warn("InMmsFilterFrame", "filterNewMessages", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String getSender(ContentResolver resolver, long id) {
        Cursor cursor = resolver.query(Uri.parse("content://mms/" + id + "/addr"), new String[]{"address"},
                "type = ?", new String[]{FROM}, null);
        try {
            return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The inbox's highest id, so that only messages arriving later are filtered. */
    private static long getLastId(ContentResolver resolver) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(INBOX, new String[]{"_id"}, null, null, "_id DESC");
            return (cursor != null && cursor.moveToFirst()) ? cursor.getLong(0) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void attachServices(FirewallFrame frame) {
        this.frame = frame;
        Context context = frame.getContext();
        ContentResolver resolver = context.getContentResolver();
        lastId = getLastId(resolver);
        Looper looper = Looper.myLooper();
        super.attach(new MmsFilter(new Handler(looper != null ? looper : Looper.getMainLooper())),
                new OutcallRules(frame, BlackListService.MASK_SMS),
                new PrefsListener(this, context, context.getSharedPreferences("csf.settings", Context.MODE_PRIVATE),
                        "CSF_INCOMING_SMS_RULES", null, "CSF_WHITELIST_INCLUDE_CONTACTS"));
        resolver.registerContentObserver(MMS, true, filter);
    }

    @Override
    public void close() {
        super.close();
        frame.getContext().getContentResolver().unregisterContentObserver(filter);
    }
}
