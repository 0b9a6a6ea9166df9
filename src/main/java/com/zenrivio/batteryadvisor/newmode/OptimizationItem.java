package com.zenrivio.batteryadvisor.newmode;

/**
 * One device setting (key) with the value to give it.
 */
public class OptimizationItem {
    public String key;
    public Object value;

    public OptimizationItem() {
    }

    public OptimizationItem(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OptimizationItem)) {
            return false;
        }
        OptimizationItem other = (OptimizationItem) o;
        return key != null && key.equals(other.key)
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }
}
