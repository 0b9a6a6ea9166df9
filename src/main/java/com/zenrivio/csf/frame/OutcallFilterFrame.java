/*
 * Connects an outgoing-call filter to the firewall settings. attachServices builds the filter with
 * a call-log adapter, rules taken from the frame and a listener on the private csf.settings
 * preferences, then hands all three to the base class. onStart starts the filter. onEnabledChanged
 * swaps the filter's strategy between the shared strategy and null, so attachServices must run
 * first.
 */
package com.zenrivio.csf.frame;

import android.content.Context;

import com.zenrivio.csf.filter.OutcallFilter;

public class OutcallFilterFrame extends AbsFirewallPrefs<OutcallFilter, OutcallRules> {
    
    private static class CallLogAdapter implements OutcallFilter.OutcallListener {
        
        private final CallLogService handler;
        
        CallLogAdapter(CallLogService handler) {
            super();
            this.handler = handler;
        }

        @Override
        public void log(String destination) {
            // Every destination the filter reports is passed to the call-log service, always with
            // the fixed second argument 1.
            handler.log(destination, 1);
        }
    }

    public OutcallFilterFrame() {
        super("com.zenrivio.csf.outcallfilter");
    }

    @Override
    public void onStart() {
        super.onStart();
        filter.start();
    }

    @Override
    public void attachServices(FirewallFrame frame) {
        final Context context = frame.getContext();
        super.attach(
                new OutcallFilter(context,
                        new CallLogAdapter((CallLogService)frame.obtainService(FirewallFrame.Service.CallLog))),
                OutcallRules.fromFrame(frame),
                new PrefsListener(this,
                        context,
                        context.getSharedPreferences("csf.settings", Context.MODE_PRIVATE),
                        "CSF_OUTGOING_CALLS_RULES",
                        null,
                        "CSF_WHITELIST_INCLUDE_CONTACTS"));
        // The current enabled state is applied as soon as the filter exists, so a screen that
        // starts disabled gives the filter a null strategy from the start.
        filter.setStrategy(isEnabled() ? strategy : null);
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
        filter.setStrategy(isEnabled() ? strategy : null);
    }
}
