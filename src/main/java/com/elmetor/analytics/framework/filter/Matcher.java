/*
 * Decides whether an attribute map matches a combined condition.
 */
package com.elmetor.analytics.framework.filter;

import java.util.Map;

public interface Matcher {
	public boolean matches(Map<String, String> attributes);
}
