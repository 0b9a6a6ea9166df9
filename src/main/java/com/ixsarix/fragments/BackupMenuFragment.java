package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.activities.BackupProgressListener;
import com.ixsarix.activities.ComponentMenuItem;
import com.ixsarix.activities.FeatureMenu;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.EnumMap;

/**
 * The backup sub-pane that the backup pane's "back up now" opens: one row a kind of data (contacts,
 * and with telephony text messages and call logs), showing its backup's state; a tap backs the kind
 * up now through BackupManager, and the rows follow the backup as its listener. The row ids are the
 * kinds' mnType.
 */
public final class BackupMenuFragment extends SubPaneFragment implements View.OnClickListener, BackupProgressListener {
    private final EnumMap<DataTypes, View> rows = new EnumMap<DataTypes, View>(DataTypes.class);
    private FeatureMenu menu;
    private BackupManager backupManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        feature = context.getString(ResourceIds.StringRes.feature_backup);
        layoutResId = ResourceIds.LayoutRes.restore_list_layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(ResourceIds.IdRes.pageTitle)).setText(ResourceIds.StringRes.ws_backup_menu_title);
        ((TextView) view.findViewById(ResourceIds.IdRes.pageSummary)).setText(ResourceIds.StringRes.ws_backup_menu_summary);
        Activity activity = getActivity();
        menu = new FeatureMenu(ConfigManager.getInstance(activity));
        menu.addItem(new ComponentMenuItem(activity, WSFeatureConfig.EBackup_Contacts, DataTypes.CONTACTS.mnType,
                ResourceIds.DrawableRes.ws_contacts, ResourceIds.DrawableRes.ws_contacts_disabled, ResourceIds.StringRes.ws_contacts, -1));
        if (CommonPhoneUtils.isSmsSupported(activity)) {
            menu.addItem(new ComponentMenuItem(activity, WSFeatureConfig.EBackup_Sms, DataTypes.SMS.mnType,
                    ResourceIds.DrawableRes.ws_sms, ResourceIds.DrawableRes.ws_sms_disabled, ResourceIds.StringRes.ws_sms_name, -1));
        }
        if (CommonPhoneUtils.hasTelephony(activity)) {
            menu.addItem(new ComponentMenuItem(activity, WSFeatureConfig.EBackup_CallLogs, DataTypes.CALL_LOGS.mnType,
                    ResourceIds.DrawableRes.ic_phone, ResourceIds.DrawableRes.ic_phone, ResourceIds.StringRes.ws_call_logs, -1));
        }
        backupManager = BackupManager.getInstance(activity, this);
        ViewGroup list = (ViewGroup) view.findViewById(ResourceIds.IdRes.content_list);
        for (int id : menu.getItemIds(activity)) {
            ComponentMenuItem item = menu.getItem(id);
            View row = LayoutInflater.from(activity).inflate(ResourceIds.LayoutRes.main_menu_list_row, list, false);
            ((TextView) row.findViewById(ResourceIds.IdRes.label)).setText(item.getLabel());
            ((ImageView) row.findViewById(ResourceIds.IdRes.icon)).setImageResource(item.isEnabled(activity) ? item.iconResId : item.disabledIconResId);
            row.setId(id);
            row.setOnClickListener(this);
            list.addView(row);
            rows.put(type(id), row);
            refreshRow(type(id));
        }
        super.onViewCreated(view, savedInstanceState);
    }

    private static DataTypes type(int id) {
        return id == DataTypes.SMS.mnType ? DataTypes.SMS : id == DataTypes.CALL_LOGS.mnType ? DataTypes.CALL_LOGS : DataTypes.CONTACTS;
    }

    @Override
    public void onClick(View view) {
        final DataTypes type = type(view.getId());
        if (!menu.getItem(view.getId()).isEnabled(getActivity())) {
            Toast.makeText(getActivity(), CommonPhoneUtils.getFeatureUnavailableInfo(getActivity()), Toast.LENGTH_LONG).show();
        } else if (!backupManager.getBackup(type).isInProgress()) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    backupManager.backup(type, true);
                }
            });
        }
    }

    @Override
    public void refreshRow(final DataTypes type) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View row = rows.get(type);
                if (row != null) {
                    boolean running = backupManager.getBackup(type).isInProgress();
                    ((TextView) row.findViewById(ResourceIds.IdRes.subLabel)).setText(backupManager.getBackup(type).getStatusText());
                    row.findViewById(ResourceIds.IdRes.ProgressLayout).setVisibility(running ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    public void updateProgress(final DataTypes type, final int progress, final int max) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View row = rows.get(type);
                if (row != null) {
                    ProgressBar bar = (ProgressBar) row.findViewById(ResourceIds.IdRes.MenuProgressBar);
                    bar.setMax(max);
                    bar.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void onCountUpdated(int first, int second, int third) {
    }

    @Override
    public void refreshRowForItem(int itemId) {
        refreshRow(type(itemId));
    }
}
