package com.zenrivio.csf.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;

/**
 * Shows one list screen of the filter, the fragment class named by the "fragment" extra, in the
 * sub pane where the list opens its editors, import and delete screens.
 */
public class FilterListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.assistant_csf_screen);
        String fragmentClass = getIntent().getStringExtra("fragment");
        // After recreation the fragment manager restores the list itself.
        if (savedInstanceState == null && fragmentClass != null) {
            FragmentTransactionEx transaction = getFragmentManagerEx().beginTransaction();
            transaction.addFragment(IdRes.subPane, Fragment.instantiate(this, fragmentClass, new Bundle()));
            transaction.commit();
        }
    }
}
