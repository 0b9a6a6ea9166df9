package com.ixsarix.restore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.ServerInterface;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.activities.BackupProgressListener;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.core.StateFlag;
import com.ixsarix.utils.StringFormatter;

import java.lang.ref.WeakReference;

/**
 * The restore of one kind of backed-up data (text messages, contacts). It asks the command server
 * for the records ("dataget", key t: the kind's mnType); the reply has one record a line, as the
 * backup sent it: "id TAB payload", the payload's columns tab-separated and escaped as
 * DataTypes.buildPayload escapes them. Each record is written to the phone's provider.
 */
public class BaseRestore implements CommandListener {
    public enum RestoreState { IDLE, RESTORING, FINISHED, CANCELLED, NETWORK_ERROR }

    private final Context appContext;
    private final DataTypes dataType;
    volatile RestoreState state = RestoreState.IDLE;
    private volatile boolean responseReceived;
    private volatile String response;
    private int restoredCount;
    private StateFlag cancelToken = new StateFlag();
    WeakReference<BackupProgressListener> listener = new WeakReference<BackupProgressListener>(null);

    BaseRestore(Context context, DataTypes type) {
        appContext = context.getApplicationContext();
        dataType = type;
    }

    public boolean isRunning() {
        return state == RestoreState.RESTORING;
    }

    /** Asks for the records and writes them; it waits on the caller's thread for the server's reply. */
    void run(String accountName, String accountType) {
        restoredCount = 0;
        responseReceived = false;
        cancelToken = new StateFlag();
        state = RestoreState.RESTORING;
        notifyStateChanged();
        Command request = CommandManager.getInstance(appContext).createCommand("dataget");
        request.setKeyValue("t", Integer.toString(dataType.mnType));
        ServerInterface si = new ServerInterface(appContext, false, cancelToken);
        si.addCommand(request);
        si.setCommandListener(this);
        si.startSendService(false, false, false, true);
        while (!responseReceived) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (state == RestoreState.RESTORING && response != null) {
            String[] lines = response.split("\r?\n");
            for (int i = 0; i < lines.length && state == RestoreState.RESTORING; i++) {
                String[] fields = lines[i].split("\t", -1);
                if (fields.length > 1) {
                    try {
                        write(fields, accountName, accountType);
                        restoredCount++;
                    } catch (RuntimeException e) {
                        Tracer.error("BaseRestore", "restore of " + lines[i], e);
                    }
                }
                BackupProgressListener ui = listener.get();
                if (ui != null) {
                    ui.updateProgress(dataType, i + 1, lines.length);
                }
            }
            if (state == RestoreState.RESTORING) {
                state = RestoreState.FINISHED;
            }
        }
        notifyStateChanged();
    }

    /** fields[0] is the record's id on the server, the rest its columns after the id. */
    private void write(String[] fields, String accountName, String accountType) {
        ContentResolver resolver = appContext.getContentResolver();
        ContentValues values = new ContentValues();
        if (dataType == DataTypes.SMS) {
            values.put(Telephony.Sms.ADDRESS, unescape(fields[1]));
            values.put(Telephony.Sms.DATE, Long.parseLong(fields[2]));
            values.put(Telephony.Sms.TYPE, Integer.parseInt(fields[3]));
            values.put(Telephony.Sms.BODY, unescape(fields[4]));
            resolver.insert(Telephony.Sms.CONTENT_URI, values);
        } else if (dataType == DataTypes.CONTACTS) {
            values.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
            values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
            Uri raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
            long rawId = ContentUris.parseId(raw);
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, unescape(fields[1]));
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, unescape(fields[2]));
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /** Undoes DataTypes.buildPayload's escapes (\\t, \\n, \\\\). */
    private static String unescape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                out.append(next == 't' ? '\t' : next == 'n' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    void cancel() {
        if (isRunning()) {
            state = RestoreState.CANCELLED;
            cancelToken.enable();
            responseReceived = true;
        }
    }

    @Override
    public void onResponse(Command[] commands, String serverResponse) {
        response = serverResponse;
        responseReceived = true;
    }

    @Override
    public void onError(Command[] commands, int error) {
        if (state == RestoreState.RESTORING) {
            state = RestoreState.NETWORK_ERROR;
        }
        responseReceived = true;
    }

    String getStatusText() {
        switch (state) {
            case RESTORING:
                return appContext.getString(ResourceIds.StringRes.ws_restore_status_running);
            case FINISHED:
                return StringFormatter.format(appContext.getString(ResourceIds.StringRes.ws_restore_status_done),
                        new String[] { Integer.toString(restoredCount) });
            case NETWORK_ERROR:
                return appContext.getString(ResourceIds.StringRes.ws_restore_status_failed);
            default:
                return appContext.getString(ResourceIds.StringRes.ws_restore_status_never);
        }
    }

    void notifyStateChanged() {
        BackupProgressListener ui = listener.get();
        if (ui != null) {
            ui.refreshRow(dataType);
        }
    }
}
