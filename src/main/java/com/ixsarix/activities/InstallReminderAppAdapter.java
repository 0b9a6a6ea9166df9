package com.ixsarix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixsarix.appReminder.InstallReminderAppList;

/**
 * Lists the apps of an install reminder, one package a row; a tap opens the app's store page.
 */
public class InstallReminderAppAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private final Context context;
    private final Activity activity;
    private final InstallReminderAppList apps;

    public InstallReminderAppAdapter(Context context, Activity activity, InstallReminderAppList apps) {
        this.context = context;
        this.activity = activity;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return (apps == null) ? 0 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = (convertView != null) ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(apps.get(position));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + apps.get(position))));
    }
}
