/*
 * Synchronized, ArrayList-backed set of items that ignores duplicates by equals. When given a
 * comparator, it re-sorts the list after each insertion or replacement. getItems hands out an
 * unmodifiable copy that is cached until the next change, so repeated reads share one snapshot.
 */
package com.zenrivio.android.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class ListItemStore<T> implements ItemStore<T>
{
	private final ArrayList<T> items;
	private final Comparator<? super T>	comparator;
	/**
	 * Snapshot returned by getItems; each change sets it to null so the next read rebuilds it.
	 */
	private Collection<T>	cachedView;


	public ListItemStore()
	{
		this(null);
	}

	public ListItemStore(int initialCapacity)
	{
		this(initialCapacity, null);
	}

	public ListItemStore(int initialCapacity, Comparator<? super T> comparator)
	{
		items = new ArrayList<T>(initialCapacity);
		this.comparator = comparator;
	}

	public ListItemStore(Comparator<? super T> comparator)
	{
		this(0, comparator);
	}

	@Override
	public synchronized int add(T item)
	{
		// A duplicate add leaves both the list and the cached view untouched and just reports the
		// size.
		if(!items.contains(item))
		{
			items.add(item);

			if(comparator != null)
				Collections.sort(items, comparator);

			cachedView	= null;
		}

		return items.size();
	}

	@Override
	public synchronized T replace(Object oldItem, T newItem)
	{
		T	oldDead	= null;
		int	index	= items.indexOf(oldItem);

		if(index >= 0)
		{
			// Replacement is refused when newItem is already present, so a swap never creates a
			// duplicate. In that case the method returns null, just as when oldItem is absent.
			if(!items.contains(newItem))
			{
				oldDead	= items.set(index, newItem);

				if(comparator != null)
					Collections.sort(items, comparator);

				cachedView	= null;
			}
		}

		return oldDead;
	}

	public synchronized void clear()
	{
		items.clear();
		cachedView	= null;
	}

	@Override
	public synchronized int size()
	{
		return items.size();
	}

	@Override
	public synchronized int remove(Object item)
	{
		// The cache is dropped only when something was actually removed.
		if(items.remove(item))
			cachedView	= null;

		return items.size();
	}

	@Override
	public synchronized Collection<T> getItems()
	{
		if(cachedView == null)
			cachedView	= Collections.unmodifiableCollection(new ArrayList<T>(items));

		return cachedView;
	}

	@Override
	public synchronized boolean contains(Object item)
	{
		return items.contains(item);
	}
}
