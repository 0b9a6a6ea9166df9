/*
 * Synchronized store that holds items only through weak references, so stored items can still be
 * garbage collected. Every method walks the list and drops references whose target is gone, so the
 * sizes it reports count only the items alive at call time. add detects duplicates by identity,
 * while replace, remove and contains compare using equals on the argument. getItems returns a
 * fresh list of strong references.
 */
package com.zenrivio.android.collect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class WeakItemStore<T> implements ItemStore<T>
{
	protected final LinkedList<WeakReference<T>>	refs;


	public WeakItemStore()
	{
		refs	= new LinkedList<WeakReference<T>>();
	}

	@Override
	public synchronized int add(T item)
	{
		T					obj;
		boolean				match	= false;
		Iterator<WeakReference<T>>	itr		= refs.iterator();

		while(itr.hasNext())
		{
			obj	= itr.next().get();

			if(obj == null)
			{
				itr.remove();
			}
			else if(item == obj)
			{
				match	= true;
			}
		}

		if(!match)
		{
			refs.add(new WeakReference<T>(item));
		}

		return refs.size();
	}

	@Override
	public synchronized T replace(Object oldItem, T newItem)
	{
		T								obj;
		ListIterator<WeakReference<T>>	itr;

		// The nested call to contains reuses the lock already held. If newItem is already present,
		// nothing changes and null is returned.
		if(!contains(newItem))
		{
			itr	= refs.listIterator();
			while(itr.hasNext())
			{
				obj	= itr.next().get();

				if(obj == null)
				{
					itr.remove();
				}
				else if(oldItem.equals(obj))
				{
					// Swaps in place so the item keeps its position; entries after a match are not
					// swept.
					itr.set(new WeakReference<T>(newItem));
					return obj;
				}
			}
		}

		return null;
	}

	@Override
	public synchronized int size()
	{
		Iterator<WeakReference<T>>	itr	= refs.iterator();

		while(itr.hasNext())
		{
			if(itr.next().get() == null)
				itr.remove();
		}

		return refs.size();
	}

	@Override
	public synchronized int remove(Object item)
	{
		T					obj;
		Iterator<WeakReference<T>>	itr	= refs.iterator();

		while(itr.hasNext())
		{
			obj	= itr.next().get();

			// Removes every entry equal to item, not just the first, together with any cleared
			// references.
			if((obj == null) || item.equals(obj))
			{
				itr.remove();
			}
		}

		return refs.size();
	}

	@Override
	public synchronized Collection<T> getItems()
	{
		T					obj;
		ArrayList<T>				list	= new ArrayList<T>(refs.size());
		Iterator<WeakReference<T>>	itr		= refs.iterator();

		while(itr.hasNext())
		{
			obj	= itr.next().get();

			if(obj == null)
				itr.remove();
			else
				list.add(obj);
		}

		// The caller owns this list, so changing it does not affect the store.
		return list;
	}

	@Override
	public synchronized boolean contains(Object item)
	{
		T					obj;
		Iterator<WeakReference<T>>	itr		= refs.iterator();

		while(itr.hasNext())
		{
			obj	= itr.next().get();

			if(obj == null)
			{
				itr.remove();
			}
			else if(item.equals(obj))
			{
				return true;
			}
		}

		return false;
	}
}
