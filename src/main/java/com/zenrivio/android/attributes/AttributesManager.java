/*
 * Hands out the attribute set selected by a name.
 */
package com.zenrivio.android.attributes;

public interface AttributesManager {
	Attributes2 getAttributes(String name);
}
