/*
 * Shared interface for the list-backed and the weak-reference item stores in this package.
 */
package com.zenrivio.android.collect;

import java.util.Collection;

public interface ItemStore<T>
{
	public int add(T item);
	public T replace(Object oldItem, T newItem);
	public int remove(Object item);
	public int size();
	public Collection<T> getItems();
	public boolean contains(Object item);
}
