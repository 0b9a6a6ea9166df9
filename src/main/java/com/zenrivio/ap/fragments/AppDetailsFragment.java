package com.zenrivio.ap.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.cloudscan.mc20.RiskyLibrary;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.AppInfoUtils;

/**
 * The privacy details of one app (the "App_Data" argument): its name, its privacy category and
 * rating, the summary and the risky libraries it holds.
 */
public class AppDetailsFragment extends BaseFragment {

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        layoutResId = ResourceIds.LayoutRes.ap_app_details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppData app = (AppData) getArguments().getSerializable("App_Data");
        PrivacyReputation rep = AppPrivacyManager.getInstance(getActivity()).getReputation(app.pkgName);
        ((TextView) view.findViewById(ResourceIds.IdRes.ap_details_name))
                .setText(AppInfoUtils.getAppLabel(getActivity(), app.pkgName));
        if (rep != null) {
            ((TextView) view.findViewById(ResourceIds.IdRes.ap_details_category)).setText(
                    getString(ResourceIds.StringRes.ap_details_category, rep.category, rep.categoryRating));
            ((TextView) view.findViewById(ResourceIds.IdRes.ap_details_summary)).setText(rep.summary);
            StringBuilder libs = new StringBuilder();
            if (rep.riskyLibs != null) {
                for (RiskyLibrary lib : rep.riskyLibs) {
                    libs.append(lib.name).append('\n');
                }
            }
            ((TextView) view.findViewById(ResourceIds.IdRes.ap_details_libs)).setText(libs.toString().trim());
        }
    }
}
