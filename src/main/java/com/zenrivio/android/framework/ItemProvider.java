/*
 * Contract for sources that map alternative names to module names and supply objects for the
 * manager to add.
 */
package com.zenrivio.android.framework;

import java.util.Collection;

public interface ItemProvider {
	String resolveName(String name);
	Collection<Object> getItems();
}
