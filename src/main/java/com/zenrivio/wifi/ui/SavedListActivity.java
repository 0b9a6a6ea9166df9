package com.zenrivio.wifi.ui;

import android.os.Bundle;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;

public class SavedListActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Everything, including super.onCreate, runs only when an intent is present.
        if (getIntent() != null) {
            super.onCreate(savedInstanceState);
            setContentView(LayoutRes.assistant_csf_screen);
            // Only on first creation; after recreation the fragment manager restores the existing
            // fragment, so adding another would duplicate it.
            if (savedInstanceState == null) {
                // Create a new Fragment to be placed in the activity layout
                UserSavedListFragment listFragment = new UserSavedListFragment();

                // Pass an empty arguments bundle to the fragment
                listFragment.setArguments(new Bundle());

                // Add the fragment to the subPane container
                FragmentTransactionEx listTransaction = getFragmentManagerEx().beginTransaction();
                listTransaction.addFragment(IdRes.subPane, listFragment);
                listTransaction.commit();
            }
        }
    }
}
