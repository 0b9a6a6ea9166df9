package com.zenrivio.report;

import java.util.Map;

/**
 * The plain report: a field is set only with a value; a null value removes nothing and adds nothing.
 */
public class StrictReport extends Report {
    public StrictReport(String name) {
        super(name);
    }

    @Override
    public void putField(String key, String value) {
        if (key != null && value != null) {
            super.putField(key, value);
        }
    }

    @Override
    public Report copy() {
        StrictReport copy = new StrictReport(getName());
        for (Map.Entry<String, String> field : getFields()) {
            copy.putField(field.getKey(), field.getValue());
        }
        return copy;
    }
}
