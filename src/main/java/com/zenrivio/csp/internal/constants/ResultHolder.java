package com.zenrivio.csp.internal.constants;

/**
 * Mutable pair of a value and a boolean flag, so one object can carry both results. Until they are
 * set, value is null and flag is false.
 */
public class ResultHolder<T> {

    private T value;
    private boolean flag;

    public void setValue(T value) {
        this.value = value;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }

    public T getValue() {
        return value;
    }

}
