package com.zenrivio.ap.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.core.util.PackageLabelHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps to review: the notable apps, the highest privacy rating first. The options menu's
 * item 1 keeps them all, so they leave the notable list.
 */
public class ReviewAppsFragment extends ListFragment {
    private final List<AppData> apps = new ArrayList<AppData>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    private void reload() {
        AppPrivacyManager.getInstance(getContext()).loadNotableApps(apps);
        List<String> labels = new ArrayList<String>();
        for (AppData app : apps) {
            labels.add(PackageLabelHelper.getAppName(getContext(), app.pkgName));
        }
        setListAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.assistant_keep_all);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 1) {
            return super.onOptionsItemSelected(item);
        }
        List<String> packageNames = new ArrayList<String>();
        for (AppData app : apps) {
            packageNames.add(app.pkgName);
        }
        AppPrivacyManager.getInstance(getContext()).ignoreApps(packageNames);
        reload();
        return true;
    }
}
