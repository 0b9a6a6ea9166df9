package com.zenrivio.csf.frame;

import android.content.Context;

/**
 * Holds the incoming MMS rules, synced from "csf.settings"; callers ask matches(sender) for an
 * MMS from that sender.
 */
public class InMmsFilterFrame extends AbsFirewallPrefs<Object, OutcallRules> {

    public InMmsFilterFrame() {
        super("com.zenrivio.csf.inmmsfilter");
    }

    @Override
    public void attachServices(FirewallFrame frame) {
        Context context = frame.getContext();
        super.attach(null, new OutcallRules(frame, BlackListService.MASK_SMS),
                new PrefsListener(this, context, context.getSharedPreferences("csf.settings", 0),
                        "CSF_INCOMING_SMS_RULES", null, "CSF_WHITELIST_INCLUDE_CONTACTS"));
    }
}
