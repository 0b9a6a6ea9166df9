/*
 * Backs a list of notable apps: on construction the privacy manager fills the list, then each
 * app's details are loaded from the package manager. Nothing in this class reloads the list after
 * that. The row actions work on the list by position: they open a details screen, start the system
 * uninstall dialog, or mark apps as ignored on a background task. Uninstall actions pass the list
 * to the notable-app status monitor.
 */
package com.zenrivio.assistant.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppDataUtils;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.assistant.monitor.NotableAppStatusMonitor;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.AppInfoUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
	/**
	 * Filled in place by refreshData; the positions passed to the public methods index into this
	 * list.
	 */
	private List<AppData> apps = new LinkedList<AppData>();
	private Context context;

	public AppListAdapter(Context context) {
		// Only the application context is kept, so every startActivity call below must add
		// FLAG_ACTIVITY_NEW_TASK, as Android requires outside an Activity.
		this.context = context.getApplicationContext();
		inflater = LayoutInflater.from(this.context);

		refreshData();
	}

	class ViewHolder {
		View detailView;
		TextView nameView;
	}

	private void openAppDetails(AppData app) {
		Intent intent = GuideIntentFactory.createIntent(context, "mcafee.intent.action.ap.appdetails");
		intent.putExtra("App_Data", app);
		// NEW_TASK is required from the application context; CLEAR_TOP closes any screens above an
		// existing details screen in its task instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		context.startActivity(intent);
	}

	private void uninstallPackage(final String packageName) {
	    // The package is marked pending before the system dialog starts. The dialog is chosen by a
	    // package URI, for example package:com.example.app.
	    AppPrivacyManager.getInstance(context).setPendingUninstall(packageName);
	    
		Uri packageURI = Uri.fromParts("package", packageName, null);
		Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private void refreshData() {
	    AppPrivacyManager.getInstance(context).loadNotableApps(apps);
	    AppDataUtils.loadAppInfo(context.getPackageManager(), apps);
	}

	public void uninstallAll() {
		// Starts one system uninstall dialog per app in list order, then notifies the monitor once
		// with the whole list.
		for (int cntr = 0; cntr < apps.size(); cntr++) {
			uninstallPackage(apps.get(cntr).pkgName);
		}
		
		NotableAppStatusMonitor.getInstance().onAppsChanged(apps);
	}

	public void uninstallAt(final int position) {
		uninstallPackage(apps.get(position).pkgName);
		
		NotableAppStatusMonitor.getInstance().onAppsChanged(apps);
	}

	public void ignoreAll() {
		// The package names are copied on the calling thread, so the background task never reads
		// the adapter's list.
		final List<String> packageNames = new ArrayList<String>(apps.size());
		for (int cntr = 0; cntr < apps.size(); cntr++) {
			packageNames.add(apps.get(cntr).pkgName);
		}
		TaskExecutor.submit(new Runnable() {
			@Override
			public void run() {
			    AppPrivacyManager.getInstance(context).ignoreApps(packageNames);
			}
		});
	}

	public void openDetailsAt(final int position) {
		openAppDetails(apps.get(position));
	}

	//====================================================================
    // Implemented android.widget.Adapter's abstract methods
	//====================================================================
	
	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated without a parent, so the root's XML layout params are not applied. The
			// holder caches both child views so recycled rows skip the lookups.
			convertView = inflater.inflate(ResourceIds.layout.assistant_app_list_item, null);
			holder = new ViewHolder();
			holder.detailView = convertView.findViewById(ResourceIds.id.detail);
			holder.nameView = (TextView) convertView.findViewById(ResourceIds.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppData item = apps.get(position);
		Drawable appIcon = AppInfoUtils.getAppIcon(context, item.pkgName);
		// When no icon is found, the image view is left unchanged.
		if (appIcon != null) {
			ImageView imgView = ((ImageView) holder.detailView);
			imgView.setImageDrawable(appIcon);
		}
		holder.nameView.setText(item.appName);
		Log2.debug("Notablewindow", "app name:" + item.appName);
		return convertView;
	}
}
