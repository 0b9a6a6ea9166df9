package com.alvavo.csp.reportevent;

import android.content.Context;

import com.alvavo.csp.CSPTask;
import com.zenrivio.csp.common.api.CspClient;
import com.zenrivio.csp.common.interfaces.ApiResponse;
import com.zenrivio.csp.core.CoreModule;

/**
 * Reports one analytics event (its JSON, {"event":{...}}) to the CSP SDK.
 */
public class CSPReportEventTask extends CSPTask<ApiResponse> {

    /** The kinds of events the app reports. */
    public enum EventType {
        exception,
        log,
        genappevent
    }

    private final String eventJson;

    public CSPReportEventTask(Context context, String eventJson) {
        super(context);
        this.eventJson = eventJson;
    }

    @Override
    protected ApiResponse doAction(CspClient client) {
        return CoreModule.api.reportEvent2(client, eventJson);
    }
}
