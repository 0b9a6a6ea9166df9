/*
 * Two-string key whose equality needs both parts non-null and equal on both sides. Two separate
 * keys with a null part are never equal, though a key still equals itself.
 */
package com.zenrivio.csp.internal.base.analytics;

public class EventKey {
    private String first;
    private String second;

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        if(obj == null || obj.getClass() != getClass()) {
            return false;
        }
        EventKey o = (EventKey) obj;
        if(o == null || o.first == null || o.second == null) {
            return false;
        }
        return (this.first != null && this.first.equals(o.first)) &&
                (this.second != null && this.second.equals(o.second));
    }

    /**
     * Hashes the text first + "-" + second. For example, "a" and "b" hash the string "a-b", and
     * null parts become "null". Keys that are equal always produce the same string.
     */
    @Override
    public int hashCode() {
        String key = this.first + "-";
        return (key+this.second).hashCode();
    }
}
