package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentWrapper;

/**
 * A list group with one selected item; running the current task takes the selected item's action.
 */
public class SelectableGroupFragment extends ListGroupFragment {

    private int selection = 0;

    public int getSelection() {
        return selection;
    }

    public void setSelection(int index) {
        selection = index;
        // Checkable entries show whether they are the selected one.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getFragment() instanceof EntryFragment
                    && ((EntryFragment) getItem(i).getFragment()).isCheckable()) {
                ((EntryFragment) getItem(i).getFragment()).setSelected(i == index);
            }
        }
    }

    /**
     * Whether the item at index exists and is not hidden.
     */
    public boolean isVisibleAt(int index) {
        FragmentWrapper item = getItem(index);
        return item != null && !item.isHidden();
    }

    /**
     * Takes the action of the selected item when it is an action item.
     */
    public void runCurrentTask() {
        FragmentWrapper item = getItem(selection);
        if (item != null && item.getFragment() instanceof ActionFragment) {
            ((ActionFragment) item.getFragment()).takeAction2();
        }
    }
}
