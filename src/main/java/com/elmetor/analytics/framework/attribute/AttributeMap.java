/*
 * Wraps a private, initially empty string-to-string HashMap of attributes as an analytics
 * component.
 */
package com.elmetor.analytics.framework.attribute;

import com.elmetor.analytics.framework.AnalyticsComponent;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap implements AnalyticsComponent {
    private Map<String,String> attributes = new HashMap<>();
}
