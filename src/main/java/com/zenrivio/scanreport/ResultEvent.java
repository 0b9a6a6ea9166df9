/*
 * Carries a result code and message that EventReportManager delivers through each listener's
 * onResult.
 */
package com.zenrivio.scanreport;

public class ResultEvent implements ReportEvent {
    public int code = 0;
    public String message = null;
    
    public ResultEvent(int code, String msg) {
        this.code = code;
        this.message = msg;
    }
}
