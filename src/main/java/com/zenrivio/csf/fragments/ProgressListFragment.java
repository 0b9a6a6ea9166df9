package com.zenrivio.csf.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.fragment.toolkit.ListFragmentEx;
import com.zenrivio.resources.ResourceIds;

/**
 * A list screen of the filter with a progress indicator shown while its data loads; subclasses
 * give its layout, title and components.
 */
public abstract class ProgressListFragment extends ListFragmentEx {

    /**
     * The licence feature the screen belongs to.
     */
    protected String featureName = null;

    private ListAdapter listAdapter;

    protected abstract int getLayoutId();

    public abstract String[] getComponents();

    public abstract String getTitle();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initialize(context);
    }

    protected void initialize(Context context) {
        layoutResId = getLayoutId();
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        super.setListAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    public void setEmptyText(CharSequence text) {
        View root = getView();
        View empty = (root != null) ? root.findViewById(android.R.id.empty) : null;
        if (empty instanceof TextView) {
            ((TextView) empty).setText(text);
        }
    }

    private void setVisible(int id, boolean visible) {
        View root = getView();
        View view = (root != null) ? root.findViewById(id) : null;
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showProgress() {
        setVisible(ResourceIds.IdRes.progressContainer, true);
    }

    public void hideProgress() {
        setVisible(ResourceIds.IdRes.progressContainer, false);
    }

    public void showList() {
        setVisible(ResourceIds.IdRes.listContainer, true);
    }

    public void hideList() {
        setVisible(ResourceIds.IdRes.listContainer, false);
    }

    /**
     * Adds the fragment of the class named fragClass, with args, to the pane paneId.
     */
    protected void addFragment(FragmentManagerEx mgr, String fragClass, int paneId, String backStackName,
                               Bundle args, String tag) {
        Fragment fragment = Fragment.instantiate(getActivity(), fragClass, args);
        FragmentTransactionEx transaction = mgr.beginTransaction().addFragmentWithTag(paneId, fragment, tag);
        if (backStackName != null) {
            transaction.addToBackStack(backStackName);
        }
        transaction.commit();
    }
}
