package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentWrapper;
import com.zenrivio.resources.ResourceIds;

/**
 * A PaneFragment that has a content pane (R.id.paneEntries) to populate all
 * the normal fragments.
 */
public class MainPaneFragment extends PaneFragment {
    /**
     * Field: the content pane of a main-pane fragment.
     */
    protected SelectableGroupFragment paneEntries;

    /**
     * Find the first task which has the same unique tag as the invocation
     * parameter.
     *
     * @param uniqueTag the unique tag of the task to be found
     * @return the matching first task, or <code>null</code> if not found.
     */
    public FragmentWrapper findTask(String uniqueTag) {
        // Gives null when there is no content pane.
        return (paneEntries != null) ? paneEntries.findByTag(uniqueTag) : null;
    }

    /*
     * @see com.zenrivio.fragment.toolkit.PaneFragment#onItemAdded(com.zenrivio.fragment.FragmentWrapper)
     */
    @Override
    protected void onItemAdded(FragmentWrapper wrapper) {
        super.onItemAdded(wrapper);

        // Only a SelectableGroupFragment with id paneEntries becomes the content pane; a later
        // match replaces an earlier one.
        if ((wrapper.getFragmentId() == ResourceIds.IdRes.paneEntries) &&
            (wrapper.getFragment() instanceof SelectableGroupFragment)) {
            paneEntries = (SelectableGroupFragment) wrapper.getFragment();
        }
    }

    /**
     * Returns the number of tasks in the content pane, or 0 if there is none.
     */
    public int getTaskCount() {
        return (paneEntries != null) ? paneEntries.getItemCount() : 0;
    }

    /**
     * Returns whether the task with the specified unique tag is visible.
     */
    public boolean isTaskVisible(String uniqueTag) {
        boolean visibility = false;
        if (paneEntries != null) {
            // A missing tag yields -1, which is passed on unchanged.
            final int index = paneEntries.indexOfTag(uniqueTag);
            visibility = paneEntries.isVisibleAt(index);
        }
        return visibility;
    }

    /**
     * Runs the current task of the content pane.
     */
    public void runCurrentTask() {
        // Requires a paneEntries child. Before inflation has set it, this throws
        // NullPointerException.
        paneEntries.runCurrentTask();
    }

    /**
     * Returns whether the task at the specified index is visible.
     */
    public boolean isVisibleAt(int index) {
        return paneEntries != null ? paneEntries.isVisibleAt(index) : false;
    }

}
