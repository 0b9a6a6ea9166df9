/*
 * Matches one attribute value against a case-insensitive regular expression compiled once at
 * construction. The whole value must match, not just a substring. An invalid pattern makes
 * construction fail with InitializationException.
 */
package com.elmetor.analytics.framework.filter;

import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.Configuration;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.util.Map;
import java.util.regex.Pattern;

public class RegexFilter extends FilterBase {

    public Pattern pattern = null;

    public RegexFilter(Configuration config) throws InitializationException {
        super(config);
        try {
            if (!TextUtils.isEmpty(this.regex)) {
                pattern = Pattern.compile(this.regex, Pattern.CASE_INSENSITIVE);
            }
        } catch (Exception ex) {
            throw new InitializationException("Invalid regex pattern " + this.regex + ". Please enter valid regex.", ex);
        }
    }

    @Override
    protected boolean matchesAttributes(Map<String, String> attributes) {
        // A missing attribute, or an empty regex that left no compiled pattern, gives false. For
        // example, regex "ab.*" accepts "ABC" but not "xABC".
        return (attributes.get(this.attributeKey) != null && pattern != null) ?
                pattern.matcher(attributes.get(this.attributeKey)).matches() : false;
    }
}
