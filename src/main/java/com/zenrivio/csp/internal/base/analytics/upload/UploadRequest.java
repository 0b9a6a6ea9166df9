/*
 * Holds one upload batch: app id and event type, the text set through setEndpoint that UploadTask
 * posts, the content type, the headers, and the store row ids of its events; the setters keep the
 * references they are given.
 */
package com.zenrivio.csp.internal.base.analytics.upload;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadRequest {
    private String appId;
    private String eventType;
    private String endpoint;
    private String contentType;
    /**
     * Row ids that UploadTask deletes from EventStore once the batch has been posted.
     */
    private ArrayList<String> rowIds;
    private HashMap<String, String> headers;


    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRowIds(ArrayList<String> rowIds) {
        this.rowIds = rowIds;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public ArrayList<String> getRowIds() {
        return this.rowIds;
    }

    public String getContentType() {
        return contentType;
    }
}
