package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.fragment.FragmentWrapper;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.CompatibilityUtils;

/**
 * <p>A PaneFragment is a class that has corresponding XML layout.
 * <p>In the XML layout, there shall be two pre-defined IDs by which the containers of menu
 * items and content are defined:</p>
 * <ul>
 * <li>R.id.paneMenus</li>
 * <li>R.id.paneEntries</li>
 * </ul>
 */
public class PaneFragment extends GroupFragment {
    /**
     * The peculiar fragment holding menu items.
     */
    private Object menuHolder;

    /**
     * @see com.zenrivio.fragment.toolkit.NestedFragment#onItemAdded(com.zenrivio.fragment.FragmentWrapper)
     */
    @Override
    protected void onItemAdded(FragmentWrapper wrapper) {
        super.onItemAdded(wrapper);
        // The child with id paneMenus is remembered as the menu holder. A later match replaces an
        // earlier one.
        if (wrapper.getFragmentId() == ResourceIds.IdRes.paneMenus) {
            menuHolder = wrapper.getFragment();
        }
    }

    @Override
    public void onPrepareMenu(boolean preparing) {
        super.onPrepareMenu(preparing);

        if (menuHolder != null) {
            // The refresh happens only for panes with a menu holder.
            CompatibilityUtils.refreshFragment(getActivity());
        }
    }

    /**
     * Detaches or re-attaches the menu holder fragment.
     */
    @Override
    public void onVisibilityChanged(boolean added) {
        // When added is true the menu holder is detached; when false it is re-attached. This only
        // happens with a menu holder and when isVisible() is true.
        if ((menuHolder != null) && (isVisible())) {
            FragmentManagerEx host = getChildFragmentManagerEx();
            FragmentTransactionEx tx = host.beginTransaction();

            if (added) {
                tx.detachFragment(menuHolder);

            } else {
                tx.attachFragment(menuHolder);
            }


            // Allowing state loss lets this commit run even after the state has been saved.
            tx.commitAllowingStateLoss();
        }

        // Always called, whether or not the transaction ran.
        super.onVisibilityChanged(added);
    }

}
