package com.zenrivio.csf.frame;

/**
 * The block log of the filters: each record holds the number (and, for an SMS, its text) with
 * the kind of event as its type.
 */
public class CallLogService extends AbsFirewallLog {
    public static final int TYPE_OUTGOING_CALL = 1;
    public static final int TYPE_INCOMING_CALL = 2;
    public static final int TYPE_SMS = 3;
    public static final int TYPE_MMS = 4;

    public CallLogService() {
        super("com.zenrivio.csf.calllog");
    }

    @Override
    protected String getLogName() {
        return "csf_call_log";
    }

    @Override
    protected String getSettingsKey() {
        return "CSF_MAX_LOGS";
    }

    public void log(String number, int type, Object... extra) {
        Object[] args = new Object[extra.length + 1];
        args[0] = number;
        System.arraycopy(extra, 0, args, 1, extra.length);
        try {
            enqueueLog(type, 0, 0, args);
        } catch (IllegalAccessException ex) {
            com.zenrivio.android.diagnostics.Log2.warn("CallLogService", "log", ex);
        }
    }
}
