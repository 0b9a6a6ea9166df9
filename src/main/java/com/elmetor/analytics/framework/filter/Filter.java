/*
 * Decides whether an attribute map passes one condition.
 */
package com.elmetor.analytics.framework.filter;

import java.util.Map;

public interface Filter {
	public boolean accept(Map<String, String> attributes);
}
