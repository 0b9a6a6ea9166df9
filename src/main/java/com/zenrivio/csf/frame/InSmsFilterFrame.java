package com.zenrivio.csf.frame;

import android.content.Context;
import android.telephony.SmsMessage;

import com.zenrivio.utils.phone.telephony.SmsObserver;

/**
 * Blocks (aborts) an incoming SMS from a number the rules block, or, unless the sender is white
 * listed or a contact, one whose text holds a listed keyword; each blocked SMS is logged.
 */
public class InSmsFilterFrame extends AbsFirewallPrefs<SmsObserver, OutcallRules> {
    private FirewallFrame frame;

    public InSmsFilterFrame() {
        super("com.zenrivio.csf.insmsfilter");
    }

    private class SmsFilter extends SmsObserver {
        SmsFilter(Context context) {
            super(context, 100);
        }

        @Override
        public boolean handleSms(SmsMessage[] msgs) {
            if (!isEnabled() || msgs.length == 0 || msgs[0] == null) {
                return true;
            }
            String number = msgs[0].getOriginatingAddress();
            StringBuilder body = new StringBuilder();
            for (SmsMessage msg : msgs) {
                body.append(msg.getMessageBody());
            }
            if (blocks(number, body.toString())) {
                abortSms();
                CallLogService log = (CallLogService) frame.getService2(FirewallFrame.Service.CallLog);
                if (log != null) {
                    log.log(number, CallLogService.TYPE_SMS, body.toString());
                }
                return false;
            }
            return true;
        }
    }

    boolean blocks(String number, String body) {
        if (strategy.matches(number)) {
            return true;
        }
        KeywordListService keywords = (KeywordListService) frame.getService2(FirewallFrame.Service.KeywordList);
        BlackListService white = (BlackListService) frame.getService2(FirewallFrame.Service.WhiteList);
        ContactsListFrame contacts = (ContactsListFrame) frame.getService2(FirewallFrame.Service.ContactsList);
        boolean trusted = (white != null && white.isNumberMarked(number, BlackListService.MASK_SMS))
                || (contacts != null && contacts.isContact(number));
        return !trusted && keywords != null && keywords.containsKeyword(body);
    }

    @Override
    public void attachServices(FirewallFrame frame) {
        this.frame = frame;
        Context context = frame.getContext();
        super.attach(new SmsFilter(context), new OutcallRules(frame, BlackListService.MASK_SMS),
                new PrefsListener(this, context, context.getSharedPreferences("csf.settings", Context.MODE_PRIVATE),
                        "CSF_INCOMING_SMS_RULES", null, "CSF_WHITELIST_INCLUDE_CONTACTS"));
    }

    @Override
    public void close() {
        super.close();
        filter.release();
    }
}
