package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.resources.R;

/**
 * An app list in groups (android:id/list), loaded off the UI thread while the progress
 * (android:id/progress) and a status text (android:id/message) show; an app opens its details.
 */
public abstract class ExpandableAppListFragment extends BaseFragment implements ExpandableListView.OnChildClickListener {
    protected ExpandableListView listView = null;
    protected View progressView = null;
    protected TextView statusText = null;
    protected AppGroupListAdapter listAdapter = null;

    protected abstract AppGroupListAdapter createListAdapter(Activity act);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ExpandableListView) view.findViewById(android.R.id.list);
        progressView = view.findViewById(android.R.id.progress);
        statusText = (TextView) view.findViewById(android.R.id.message);
        listView.setOnChildClickListener(this);
        reloadList();
    }

    public ExpandableListView getExpandableListView() {
        return listView;
    }

    protected void setListAdapter(AppGroupListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /** Loads the list anew with a new adapter. */
    protected void reloadList() {
        final Activity act = getActivity();
        if (act == null || listView == null) {
            return;
        }
        final AppGroupListAdapter adapter = createListAdapter(act);
        listAdapter = adapter;
        onLoadStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                adapter.load();
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && listAdapter == adapter) {
                            onLoadEnd();
                        }
                    }
                });
            }
        }, "AppListLoad").start();
    }

    protected void onLoadStart() {
        progressView.setVisibility(View.VISIBLE);
        statusText.setText(R.string.ap_loading);
    }

    protected void onLoadEnd() {
        progressView.setVisibility(View.GONE);
        statusText.setText(listAdapter.isEmpty() ? getString(R.string.ap_list_empty) : "");
        setListAdapter(listAdapter);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Activity act = getActivity();
        if (act != null) {
            act.startActivity(new Intent("mcafee.intent.action.ap.appdetails").setPackage(act.getPackageName())
                    .putExtra("App_Data", listAdapter.getChild(groupPosition, childPosition)));
        }
        return true;
    }
}
