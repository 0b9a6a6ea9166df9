package com.zenrivio.csf.filter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenrivio.csf.frame.OutcallRules;

/** Cancels outgoing calls to numbers that the strategy blocks, and tells the listener. */
public class OutcallFilter extends BroadcastReceiver {
    public interface OutcallListener {
        void log(String destination);
    }

    private final Context context;
    private final OutcallListener listener;
    private volatile OutcallRules strategy;

    public OutcallFilter(Context context, OutcallListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void start() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.setPriority(1000);
        context.registerReceiver(this, filter);
    }

    public void setStrategy(OutcallRules strategy) {
        this.strategy = strategy;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = getResultData();
        if (number == null) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
        OutcallRules rules = strategy;
        if (number != null && rules != null && rules.matches(number)) {
            setResultData(null);
            listener.log(number);
        }
    }
}
