package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.resources.R;

/**
 * The tab of the apps that may put privacy at risk, by rating.
 */
public class RiskyAppListFragment extends ExpandableAppListFragment {
    /** Shared by every instance, as AllAppListFragment's: AppFragmentTabs reads it. */
    private static boolean loading = false;

    public static boolean isLoading() {
        return loading;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        layoutResId = R.layout.ap_app_list_fragment;
    }

    @Override
    protected AppGroupListAdapter createListAdapter(Activity act) {
        return new AppGroupListAdapter(act);
    }

    @Override
    protected void onLoadStart() {
        loading = true;
        super.onLoadStart();
    }

    @Override
    protected void onLoadEnd() {
        loading = false;
        super.onLoadEnd();
    }
}
