package com.zenrivio.csf.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.app.ToastFactory;
import com.zenrivio.csf.CSFComponent;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;
import com.zenrivio.resources.ResourceIds.StringRes;
import com.zenrivio.wsstorage.StateManager;

/**
 * The white list: numbers whose calls and messages always pass.
 */
public final class WhiteListFragment extends AbsBWListFragment {

    @Override
    public String[] getComponents() {
        return CSFComponent.getComponents(getActivity());
    }

    @Override
    protected FirewallFrame.Service getService() {
        return FirewallFrame.Service.WhiteList;
    }

    @Override
    protected ModelAdapter<BWItem> createAdapter() {
        return new BWListAdapter(getActivity()) {
            @Override
            protected int getItemLayoutId() {
                return LayoutRes.csf_bw_item;
            }

            @Override
            protected void bindItem(int position, View view) {
                bindItemView(view, (BWItem) items[position]);
            }
        };
    }

    @Override
    public String getTitle() {
        return getString(StringRes.csf_white_list);
    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.csf_list_with_blacklist;
    }

    @Override
    protected int getModelId() {
        return WhiteListFragment.class.getName().hashCode();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (StateManager.getInstance(getActivity()).isWipeInProgress()) {
            ToastFactory.createWithResId(getActivity(), StringRes.csf_disable_white_black_wipe_in_progress, Toast.LENGTH_SHORT).show();
        } else {
            setEmptyText(getString(StringRes.csf_white_list_is_empty));
            getListView().setEmptyView(getView().findViewById(android.R.id.empty));
            ((TextView) getView().findViewById(IdRes.pageTitle)).setText(StringRes.csf_white_list);
        }
    }
}
