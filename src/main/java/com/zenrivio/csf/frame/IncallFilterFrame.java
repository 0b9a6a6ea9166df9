package com.zenrivio.csf.frame;

import android.content.Context;

import com.zenrivio.utils.phone.telephony.CallStateObserver;

/** Ends a ringing incoming call from a number the rules block, and logs it. */
public class IncallFilterFrame extends AbsFirewallPrefs<CallStateObserver, OutcallRules> {
    private FirewallFrame frame;

    public IncallFilterFrame() {
        super("com.zenrivio.csf.incallfilter");
    }

    private class CallFilter extends CallStateObserver {
        CallFilter(Context context) {
            super(context, 100);
        }

        @Override
        public boolean allowRinging(String number) {
            if (isEnabled() && strategy.matches(number)) {
                endCall3();
                CallLogService log = (CallLogService) frame.getService2(FirewallFrame.Service.CallLog);
                if (log != null) {
                    log.log(number, CallLogService.TYPE_INCOMING_CALL);
                }
                return false;
            }
            return true;
        }
    }

    @Override
    public void attachServices(FirewallFrame frame) {
        this.frame = frame;
        Context context = frame.getContext();
        super.attach(new CallFilter(context), new OutcallRules(frame, BlackListService.MASK_CALL),
                new PrefsListener(this, context, context.getSharedPreferences("csf.settings", Context.MODE_PRIVATE),
                        "CSF_INCOMING_CALLS_RULES", "CSF_BLOCK_HIDDEN_CALLS", "CSF_WHITELIST_INCLUDE_CONTACTS"));
    }

    @Override
    public void close() {
        super.close();
        filter.release();
    }
}
