package com.zenrivio.csf.frame;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenrivio.android.diagnostics.Log2;

/** Ends a ringing incoming call from a number the rules block, and logs it. */
public class IncallFilterFrame extends AbsFirewallPrefs<PhoneStateListener, OutcallRules> {
    private FirewallFrame frame;
    private TelephonyManager telephony;

    public IncallFilterFrame() {
        super("com.zenrivio.csf.incallfilter");
    }

    private class CallFilter extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String number) {
            if (state == TelephonyManager.CALL_STATE_RINGING && isEnabled() && strategy.matches(number)) {
                endCall();
                CallLogService log = (CallLogService) frame.getService2(FirewallFrame.Service.CallLog);
                if (log != null) {
                    log.log(number, CallLogService.TYPE_INCOMING_CALL);
                }
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    private void endCall() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TelecomManager tm = (TelecomManager) frame.getContext().getSystemService(Context.TELECOM_SERVICE);
                if (tm != null) {
                    tm.endCall();
                }
            }
        } catch (Exception ex) {
            Log2.warn("IncallFilterFrame", "endCall", ex);
        }
    }

    @Override
    public void attachServices(FirewallFrame frame) {
        this.frame = frame;
        Context context = frame.getContext();
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        super.attach(new CallFilter(), new OutcallRules(frame, BlackListService.MASK_CALL),
                new PrefsListener(this, context, context.getSharedPreferences("csf.settings", 0),
                        "CSF_INCOMING_CALLS_RULES", "CSF_BLOCK_HIDDEN_CALLS", "CSF_WHITELIST_INCLUDE_CONTACTS"));
        telephony.listen(filter, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void close() {
        super.close();
        telephony.listen(filter, PhoneStateListener.LISTEN_NONE);
    }
}
