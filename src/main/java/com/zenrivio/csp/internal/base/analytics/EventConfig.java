/*
 * Holds one event's analytics policy settings: a name, an enable flag, include, exclude, pipe,
 * queue and tag lists, seven boolean flags, and the numeric count, offset, limit and retry. Other
 * code fills it through setters. Only the header filter is built here, by parsing JSON in
 * addFilter. Fields keep Java defaults (null lists, false, 0) until set, so readers of the lists
 * must handle null.
 */
package com.zenrivio.csp.internal.base.analytics;

import java.util.ArrayList;

public class EventConfig {

    private static final String TAG = EventConfig.class.getSimpleName();

    String name;
    boolean enabled;
    ArrayList<String> includeList;
    ArrayList<String> excludeList;
    /**
     * Stays null until the first addFilter call.
     */
    EventHeaderList filter;
    ArrayList<String> pipeList;
    ArrayList<String> queueList;
    ArrayList<String> tagList;
    boolean flagB;
    boolean flagE;
    boolean flagH;
    boolean flagI;
    boolean flagK;
    boolean flagL;
    boolean flagN;
    /**
     * The four ints read 0 until set.
     */
    int count;
    int offset;
    int limit;
    int retry;

    public String getName() {
        return name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The list passed in is stored by reference, so later changes by the caller show through the
     * getter. The other list setters do the same.
     */
    public void setIncludeList(ArrayList<String> includeList) {
        this.includeList = includeList;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * The filter is created on the first call. Each later call adds the headers from another JSON
     * array to the same list instead of replacing them.
     */
    public void addFilter(String json) {
        if(filter == null) {
            filter = new EventHeaderList();
        }
        filter.load(json);
    }

    public void setExcludeList(ArrayList<String> excludeList) {
        this.excludeList = excludeList;
    }

    public void setFlagB(boolean flagB) {
        this.flagB = flagB;
    }

    public boolean isFlagB() {
        return flagB;
    }

    public void setFlagE(boolean flagE) {
        this.flagE = flagE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getCount() {
        return count;
    }
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setTagList(ArrayList<String> tagList) {
        this.tagList = tagList;
    }

    public void setFlagH(boolean flagH) {
        this.flagH = flagH;
    }

    public ArrayList<String> getIncludeList() {
        return includeList;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public void setPipeList(ArrayList<String> pipeList) {
        this.pipeList = pipeList;
    }

    public void setFlagI(boolean flagI) {
        this.flagI = flagI;
    }

    public void setQueueList(ArrayList<String> queueList) {
        this.queueList = queueList;
    }

    public void setFlagK(boolean flagK) {
        this.flagK = flagK;
    }

    public boolean isFlagE() {
        return flagE;
    }

    public ArrayList<String> getExcludeList() {
        return excludeList;
    }

    public void setFlagL(boolean flagL) {
        this.flagL = flagL;
    }

    public EventHeaderList getFilter() {
        return filter;
    }

    public void setFlagN(boolean flagN) {
        this.flagN = flagN;
    }

    public boolean isFlagH() {
        return flagH;
    }

    public boolean isFlagI() {
        return flagI;
    }

    public ArrayList<String> getTagList() {
        return tagList;
    }

    public boolean isFlagK() {
        return flagK;
    }

    public boolean isFlagL() {
        return flagL;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isFlagN() {
        return flagN;
    }

    public int getOffset() {
        return offset;
    }

    public ArrayList<String> getPipeList() {
        return pipeList;
    }

    public ArrayList<String> getQueueList() {
        return queueList;
    }

    public int getRetry() {
        return retry;
    }
}
