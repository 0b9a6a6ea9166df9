package com.zenrivio.modes;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zenrivio.modes.apps.LauncherApps;
import com.zenrivio.modes.apps.ModeCredentials;
import com.zenrivio.resources.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The mode launcher: the home screen while a mode is active (through the AliasForHomeActivity
 * alias). It shows only the apps stored for the current mode, 16 a page, and offers the change of mode.
 */
public class HomeActivity extends FragmentActivity {
    /** Set when the apps of the current mode were edited. */
    public static boolean needsRefresh = false;
    /** Set when another mode was activated. */
    public static boolean modeSwitched = false;

    private PagerGridAdapter adapter;
    private final List<AppInfo> apps = new ArrayList<AppInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mode_home);
        adapter = new PagerGridAdapter(this, apps, 16);
        GridView grid = (GridView) findViewById(R.id.mode_home_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInfo app = (AppInfo) adapter.getItem(position);
                if (app != null) {
                    startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setComponent(new ComponentName(app.getPackageName(), app.getActivityName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
        findViewById(R.id.mode_home_pages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaginationView pages = (PaginationView) v;
                adapter.page = (adapter.page + 1) % Math.max(1, pages.getPageCount());
                pages.setCurrentPage(adapter.page);
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.mode_home_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChangeModeDialogFragment().show(getSupportFragmentManager(), "ChangeModeDialogFragment");
            }
        });
        onModeActivated(ModeCredentials.getCurrentMode(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh || modeSwitched) {
            needsRefresh = false;
            modeSwitched = false;
            onModeActivated(ModeCredentials.getCurrentMode(this));
        }
    }

    /**
     * Shows the apps of the given mode. Without an available mode (licence or no mode set) the
     * launcher alias is hidden and the screen closes.
     */
    public void onModeActivated(String mode) {
        if (!ModeCredentials.isModesAvailable(this)) {
            new LauncherApps(this).hideLauncherAlias();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.mode_home_title)).setText(mode);
        LauncherApps launcher = new LauncherApps(this);
        ArrayList<String> packages = ModeCredentials.loadProfilePackages(this, mode);
        apps.clear();
        if (!packages.isEmpty()) {
            for (AppInfo app : launcher.getAppInfos(launcher.getLauncherActivities(), packages)) {
                if (app.isSelected()) {
                    apps.add(app);
                }
            }
        }
        adapter.page = 0;
        PaginationView pages = (PaginationView) findViewById(R.id.mode_home_pages);
        pages.setPageCount((apps.size() + 15) / 16);
        pages.setCurrentPage(0);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // The home screen of a mode stays.
    }
}
