/*
 * ListItemStore that keeps its items in natural order by passing a comparator that delegates to
 * compareTo.
 */
package com.zenrivio.android.collect;

import java.util.Comparator;

public class SortedItemStore<T extends Comparable<? super T>>
	extends ListItemStore<T>
{
	public SortedItemStore()
	{
		this(0);
	}

	public SortedItemStore(int initialCapacity)
	{
		super(initialCapacity, new Comparator<T>()
		{
			@Override
			public int compare(T lhs, T rhs)
			{
				return lhs.compareTo(rhs);
			}
		});
	}
}
