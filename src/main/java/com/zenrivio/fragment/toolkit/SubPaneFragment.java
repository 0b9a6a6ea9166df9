package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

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

    /**
     * The licence feature of the pane, and that of its entry on the main page.
     */
    protected String feature = null;

    protected String mainPageFeature = null;

    /**
     * Shows a new fragment of this class in the container (the screen's content when the screen
     * has none), on the back stack under backStackName.
     */
    protected void showSubPane(FragmentManager fm, String className, int containerId, Bundle args, String tag,
            String backStackName) {
        int container = (getActivity().findViewById(containerId) != null) ? containerId : android.R.id.content;
        fm.beginTransaction().replace(container, Fragment.instantiate(getActivity(), className, args), tag)
                .addToBackStack(backStackName).commitAllowingStateLoss();
    }
}
