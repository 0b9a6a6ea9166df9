package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentWrapper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A "container" (often representing a screen, pane) holding another fragments.
 */
public class GroupFragment extends NestedFragment implements PrioritizedFragment {
    /**
     * The set of nested tasks
     */
    private final ArrayList<FragmentWrapper> items = new ArrayList<FragmentWrapper>();

    /**
     * @see com.zenrivio.fragment.toolkit.NestedFragment#onItemAdded(com.zenrivio.fragment.FragmentWrapper)
     */
    @Override
    protected void onItemAdded(FragmentWrapper wrapper) {
        super.onItemAdded(wrapper);

        // Items stay in inflation order. getItem, indexOfTask and indexOfTag all index into this
        // order.
        items.add(wrapper);
    }

    /**
     * The display priority a banner of this group compares with its own: a group of the screen
     * ranks first (1).
     */
    @Override
    public int getPriority() {
        return 1;
    }

    /**
     * Returns the total items of nested task count
     */
    public int getItemCount() {
        return items.size();
    }

    /**
     * Return the index of a task in the list, or -1 if not found.
     */
    public int indexOfTask(FragmentWrapper task) {
        int index = -1;
        final Object fragment = task.getFragment();
        // Scans from the end, so the last matching position wins. Matching is by fragment
        // identity, not by wrapper.
        for (int i = items.size() - 1; i >= 0; --i) {
            final FragmentWrapper wrapper = items.get(i);
            if (wrapper.getFragment() == fragment) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Find the first task whose tag is equals to the specified
     */
    public FragmentWrapper findByTag(String tag) {
        FragmentWrapper ret = null;
        // Returns the first match from the front, unlike indexOfTag, which returns the last. Only
        // CountableFragment items carry tags. A null tag throws NullPointerException once such an
        // item is reached.
        for (Iterator<FragmentWrapper> it = items.iterator(); it.hasNext();) {
            FragmentWrapper item = it.next();
            Object fragment = item.getFragment();
            if ((fragment instanceof CountableFragment)) {
                CountableFragment taskFragment = (CountableFragment) fragment;
                String itemTag = taskFragment.getUniqueTag();
                if (tag.equals(itemTag)) {
                    ret = item;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * @see com.zenrivio.fragment.toolkit.NestedFragment#onPostInflation(boolean)
     */
    @Override
    protected void onPostInflation(boolean success) {
        if (!success) {
            // After a failed inflation the partial list is dropped, so getItemCount is 0.
            items.clear();
        }
    }

    /**
     * Return the index of the last task with the specified tag, or -1 if not found.
     */
    public int indexOfTag(String tag) {
        int index = -1;
        for (int i = items.size() - 1; i >= 0; --i) {
            FragmentWrapper item = items.get(i);
            Object fragment = item.getFragment();
            if ((fragment instanceof CountableFragment)) {
                CountableFragment taskFragment = (CountableFragment) fragment;
                String itemTag = taskFragment.getUniqueTag();
                if (tag.equals(itemTag)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Return the task at the specified index, or null if the index is out of range.
     */
    public FragmentWrapper getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing. FlowFragment relies
        // on this to detect the end of its flow.
        return (index < 0 || index >= items.size()) ? null : items.get(index);
    }

    /**
     * The items are read again from the layout when the view is made again (back from the back
     * stack), so the earlier ones go first.
     */
    @Override
    protected void onPreActivityCreated(android.os.Bundle savedInstanceState) {
        super.onPreActivityCreated(savedInstanceState);
        items.clear();
    }
}
