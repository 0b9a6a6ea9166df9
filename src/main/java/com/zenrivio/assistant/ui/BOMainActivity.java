/*
 * Opens a screen whose content pane hosts a BAMainFragment and passes that fragment a from_widget
 * flag set to true. When the intent is null it returns before any setup. The fragment is added
 * only when there is no saved state, so a recreated activity does not add it a second time.
 */
package com.zenrivio.assistant.ui;

import android.os.Bundle;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.fragment.BAMainFragment;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.resources.R;

public class BOMainActivity extends BaseActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (getIntent() == null) {
            return;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.assistant_csf_screen);

        if (savedInstanceState == null) {
            BAMainFragment baFragment = new BAMainFragment();
            FragmentTransactionEx ft = getFragmentManagerEx().beginTransaction();
            Bundle args = new Bundle();
            args.putBoolean("from_widget", true);
            baFragment.setArguments(args);
            ft.addFragment(R.id.subPane, baFragment);
            ft.commit();
        }
    }
}
