package com.zenrivio.fragment.toolkit;

/**
 * A pane that a pane screen shows on request (popPane), found by its tag.
 */
public class SubPaneFragment extends PaneFragment {

    /**
     * The pane's title.
     */
    public CharSequence getTitle() {
        return title;
    }
}
