/*
 * Reads attributeKey, regex and operation from a configuration section and guards matching. A
 * filter with neither a key nor a regex rejects everything; otherwise the subclass decides.
 */
package com.elmetor.analytics.framework.filter;

import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.Configuration;

import java.util.Map;

public abstract class FilterBase implements Filter {

    protected String attributeKey;
    protected String regex;
    protected final String operation;

    public FilterBase(Configuration config) {
        this.attributeKey = config.getString("attributeKey");
        this.regex = config.getString("regex");
        this.operation = config.getString("operation");
    }


    protected abstract boolean matchesAttributes(Map<String, String> attributes);

    @Override
    public boolean accept(Map<String, String> attributes) {
        // Only when both are empty is the map rejected here; a filter with just one of them set
        // still reaches matchesAttributes.
        if (TextUtils.isEmpty(this.attributeKey) && TextUtils.isEmpty(this.regex)) {
            return false;
        }

        return matchesAttributes(attributes);
    }

}
