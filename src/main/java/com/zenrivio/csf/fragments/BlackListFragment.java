/*
 * Black-list screen built on the black and white list base: it supplies the black-list service,
 * the black-list layout, a row adapter bound with the shared row binding, and a model id from the
 * class name's hash so a deposited model is reused only by this class. After the view is created
 * it shows a toast while a wipe is in progress; otherwise it sets the empty text and empty view,
 * sets the page title, and sends a screen report.
 */
package com.zenrivio.csf.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.csf.CSFComponent;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;
import com.zenrivio.resources.ResourceIds.StringRes;
import com.zenrivio.wsstorage.StateManager;

public final class BlackListFragment extends AbsBWListFragment
{

    /**
     * The report is sent only when the report manager says it is available.
     */
    private void reportPrivacyNoList(Context context){
        ReportManager2 reportManager = new ReportManagerDelegate(getActivity().getApplicationContext());
        if(reportManager.isAvailable2()){
            Report report = ReportBuilder.create("screen");
            report.putField("screen", "Privacy - Call Blocking - No");
            report.putField("feature", "Privacy");
            report.putField("userInitiated", "true");
            reportManager.report2(report);
            Log2.debug("REPORT", "reportScreenPrivacyNoListReport");
        }
        
    }

    @Override
    public String[] getComponents() {
        return CSFComponent.getComponents(getActivity());
    }

    @Override
    protected FirewallFrame.Service getService() {
        return FirewallFrame.Service.BlackList;
    }


    @Override
    protected ModelAdapter<BWItem> createAdapter() {
        return new BlackListAdapter( getActivity() );
    }

    protected class BlackListAdapter extends BWListAdapter{

        public BlackListAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getItemLayoutId() {
            return LayoutRes.csf_bw_item;
        }

        @Override
        protected void bindItem(int position, View view) {
            bindItemView(view, (BWItem) items[position]);
        }    
    }    


    @Override
    public String getTitle() {
        return "Block Calls";
    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.csf_list_with_blacklist;
    }

    @Override
    protected int getModelId() {
        // Each call gives the same value, so a model saved by this class matches on restore.
        return BlackListFragment.class.getName().hashCode();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // During a wipe the empty text, title and report are all skipped.
        if(StateManager.getInstance(getActivity()).isWipeInProgress()) {
            ToastFactory.createWithResId(getActivity(), StringRes.csf_disable_white_black_wipe_in_progress, Toast.LENGTH_SHORT).show();
        } else {
            setEmptyText(getString(StringRes.csf_black_list_is_empty));
            TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
            getListView().setEmptyView(emptyView);
            View view2  = getView().findViewById(IdRes.pageTitle);
            // The title is set only when the view exists and is a TextView.
            if(view2!=null && (view2 instanceof TextView)){
                ((TextView)view2).setText(StringRes.csf_black_list);
            }

            Context context = getActivity() == null ? null : getActivity().getApplicationContext();
            if(context != null)
                reportPrivacyNoList(context);
        }
    }
}
