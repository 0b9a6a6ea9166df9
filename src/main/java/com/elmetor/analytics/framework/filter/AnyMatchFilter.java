/*
 * Builds one RegexFilter per configuration entry and joins them with OR logic. matches returns
 * true at the first filter that accepts the attributes. It returns false when none accept or the
 * list is empty.
 */
package com.elmetor.analytics.framework.filter;

import com.elmetor.analytics.framework.configuration.Configuration;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnyMatchFilter implements Matcher {

	protected List<Filter> filters = new ArrayList<Filter>();
	
	public AnyMatchFilter(List<Configuration> configList) throws InitializationException {
		
		for(Configuration config : configList) {
			RegexFilter filter = new RegexFilter(config);
			this.filters.add(filter);
		}
	}
	
	@Override
	public boolean matches(Map<String, String> attributes) {
		
		for(Filter filter : this.filters) {
			if(filter.accept(attributes)) {
				return true;
			}
		}
		
		return false;
	}
}
