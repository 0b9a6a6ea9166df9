/*
 * Shows the saved Wi-Fi networks that SavedListManager returns, lets the user tick rows, and asks
 * the manager to delete the ticked records. Loading runs on a background executor and hands its
 * result back through UiThread.post to onItemsLoaded, which rebuilds the shared items list,
 * notifies the adapter and calls refreshViews. All checkbox state lives in the items list, and
 * every change to it ends in refreshViews, which sets the visible pane, the remove button, the
 * selected-count text and the select-all box. onAttach must create the adapter and manager before
 * onViewCreated uses them, and the observer registered in onViewCreated is removed in
 * onDestroyView.
 */
package com.zenrivio.wifi.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.result.WifiRisk;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.resources.R;
import com.zenrivio.wifi.util.WifiNetworkRecord;
import com.zenrivio.wifi.util.WifiUtils2;
import com.zenrivio.widget.CheckBox;
import com.zenrivio.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lists the saved Wi-Fi networks and lets the user remove the selected ones.
 */
public class UserSavedListFragment extends BaseFragment implements SavedListManager.SavedListObserver {
    /**
     * Pairs a saved record with its tick state, so a recycled row view can redraw the right state
     * for any position.
     */
    private static class SavedItem {
        WifiNetworkRecord entry;
        boolean checked;
    }
    
    /**
     * Caches the child views of one row so getView skips repeated findViewById calls; each setter
     * except setChecked skips a view the layout lacks.
     */
    private static class ItemViewHolder {

        private TextView title;
        private TextView summary;
        private TextView actionTime;
        private ImageView summaryIcon;
        private CheckBox checkBox;
        private View divider;

        ItemViewHolder(View pane) {
            this.title = (TextView) pane.findViewById(R.id.title);
            this.summary = (TextView) pane.findViewById(R.id.summary);
            this.actionTime = (TextView) pane.findViewById(R.id.action_time);
            this.summaryIcon = (ImageView) pane.findViewById(R.id.summary_icon);
            this.checkBox = (CheckBox) pane.findViewById(R.id.checkbox);
            this.divider = pane.findViewById(R.id.divider);
        }

        public void setIcon(int resId) {
            if(summaryIcon != null)
                summaryIcon.setImageResource(resId);
        }

        public void setTitle(CharSequence title) {
            if(this.title != null)
                this.title.setText(title);
        }
        
        /**
         * INVISIBLE hides the divider but keeps its space, so rows keep the same height.
         */
        public void setDividerVisible(boolean show) {
            if(divider != null) {
                if(show) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * The listener is detached before setChecked so that setting the state from code cannot
         * fire a listener left over from earlier; bindView passes null, so row checkboxes never
         * report changes and ticking is done by the list's item click.
         */
        public void setChecked(boolean checked, CompoundButton.OnCheckedChangeListener listener) {
            this.checkBox.setOnCheckedChangeListener(null);
            this.checkBox.setChecked(checked);
            this.checkBox.setOnCheckedChangeListener(listener);
        }

        public void setSummary(CharSequence summary) {
            if(this.summary != null)
                this.summary.setText(summary);
        }

        public void setActionTime(CharSequence actionTime) {
            if(this.actionTime != null)
                this.actionTime.setText(actionTime);
        }

    }
    
    /**
     * Reads the fragment's items field directly, so any change to items must be followed by
     * notifyDataSetChanged before the list redraws.
     */
    private class SavedListAdapter extends BaseAdapter {

        private Context context;

        private SavedListAdapter(Context context) {
            this.context = context;
        }

        public ItemViewHolder createHolder(View row) {
            return new ItemViewHolder(row);
        }

        public void bindView(int position, ItemViewHolder holder) {
            Object item = getItem(position);
            if(!(item instanceof SavedItem)) {
                return;
            }
            SavedItem smsItem = (SavedItem) item;
            if(smsItem == null || smsItem.entry == null) {
               return;
            }
            holder.setTitle(WifiUtils2.stripQuotes(smsItem.entry.ssid));
            // A riskCount of exactly 1 selects the disconnect string; any other count, 0 or 2 for
            // example, selects the connect string.
            String summary = smsItem.entry.riskCount == 1 ?
            		context.getString(R.string.wifi_saved_action_disconnect) :
            		context.getString(R.string.wifi_saved_action_connect);
            // Spoofing, SSL and Karma risks get the red icon, open networks get the orange one,
            // and other risk types clear the icon.
            if(smsItem.entry.riskType == WifiRisk.RiskType.ARPSpoofing || smsItem.entry.riskType == WifiRisk.RiskType.NeighborSpoofing) {
            	holder.setIcon(R.drawable.saved_wifi_red_exclamation);
            } else if (smsItem.entry.riskType == WifiRisk.RiskType.SSLStrip) {
                holder.setIcon(R.drawable.saved_wifi_red_exclamation);
            } else if (smsItem.entry.riskType == WifiRisk.RiskType.SSLSplit) {
                holder.setIcon(R.drawable.saved_wifi_red_exclamation);
            } else if (smsItem.entry.riskType == WifiRisk.RiskType.Karma) {
                holder.setIcon(R.drawable.saved_wifi_red_exclamation);
            } else if (smsItem.entry.riskType == WifiRisk.RiskType.OpenWifi) {
                holder.setIcon(R.drawable.saved_wifi_orange_exclamation);
            } else {
                holder.setIcon(0);
            }

            holder.setSummary(summary);
            String detail = "";
            // A timestamp of 0 leaves the time text empty; any other value is formatted and then
            // placed into the wifi_saved_item_details string.
            if (smsItem.entry.timestamp != 0) {
            	detail = formatDate(context, smsItem.entry.timestamp);
                if (detail != null) {
                    detail = context.getString(R.string.wifi_saved_item_details,detail.toString());
                }
            }
            holder.setActionTime(detail);
            holder.setChecked(smsItem.checked, null);
            // Only the last row hides its divider: with 3 items, position 2 hides it and positions
            // 0 and 1 show it.
            if(position == this.getCount()-1) {
                holder.setDividerVisible(false);
            } else {
                holder.setDividerVisible(true);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled view is given, and its holder is stored
            // in the tag so later reuse finds it.
            if(convertView == null)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.wifi_saved_list_item, parent, false);
                ItemViewHolder holder = createHolder(convertView);
                convertView.setTag(holder);
            }

            ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
            bindView(position, holder);
            return convertView;
        }

    }
    
    /**
     * Uses the pattern from the system DATE_FORMAT setting with the default locale when that
     * setting is non-empty, and otherwise the medium date format for the context; the long is
     * boxed and format accepts it as milliseconds since the epoch.
     */
    private String formatDate(Context context, long dateInMs) {
    	
        String mDateFormatType = Settings.System.getString(context.getContentResolver(),Settings.System.DATE_FORMAT);
        java.text.DateFormat formatter = null;
        String dateFormattedString = "";
        if (TextUtils.isEmpty(mDateFormatType)) {
            formatter = DateFormat.getMediumDateFormat(context);
        } else {
            formatter = new SimpleDateFormat(mDateFormatType, Locale.getDefault());
        }
        dateFormattedString = formatter.format(dateInMs);
        return dateFormattedString;
    }

    /**
     * Sets every item to the new state of the select-all box, so ticking it selects all rows and
     * unticking clears all of them.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                for(SavedItem item : items) {
                    item.checked = true;
                }
            } else {
                for(SavedItem item : items) {
                    item.checked = false;
                }
            }
            
            adapter.notifyDataSetChanged();
            refreshViews();
        }
    };
    
    private ListView listView;
    private View removeButton;
    private View contentPane;
    private View savedContent;
    private View loadingContainer;
    private View emptyPane;
    private TextView selectedText;
    private CheckBox selectAllBox;
    
    private SavedListAdapter adapter;
    private SavedListManager savedWifiManager;
    private List<SavedItem> items = new ArrayList<SavedItem>();
    
    /**
     * Set by loadItems on the UI thread and cleared by the worker when it starts, so repeated
     * requests made before the queued task starts produce one load only.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Load tasks go to a pool created with a size of 1.
     */
    private Executor executor = TaskExecutor.createThreadPool(1, "saved_list_loader");
    /**
     * True from showLoading until onItemsLoaded; it makes refreshViews show the loading container.
     */
    private boolean refreshing = false;

    /**
     * Always runs on the UI thread through UiThread.post; a null list, which is posted when
     * loading fails, leaves items empty and so shows the empty pane. The debug log prints the size
     * from before the update.
     */
    private void onItemsLoaded(List<WifiNetworkRecord> wifiList) {
        if (Log2.isLoggable("UserSavedListFragment", Log.DEBUG)) {
            Log2.debug("UserSavedListFragment", "size is "+items.size());
        }
        // The adapter must be notified after items is replaced and before refreshViews reads the
        // new list.
        updateItems(wifiList);
        adapter.notifyDataSetChanged();
        refreshing = false;
        refreshViews();
    }
    
    private void showLoading() {
        refreshing = true;
        refreshViews();
    }

    /**
     * Builds a new list, skipping null records, and copies the tick state from the first old item
     * with an equal SSID. For example, old [A ticked, B] and new [A, C] give A ticked and C
     * unticked; networks that have gone lose their state.
     */
    private void updateItems(List<WifiNetworkRecord> wifiList) {
        List<SavedItem> newList = new ArrayList<SavedItem>();
        if(wifiList != null && wifiList.size() > 0) {
            for(WifiNetworkRecord networkRecord : wifiList) {
                if(networkRecord == null) {
                    continue;
                }
                
                SavedItem item = new SavedItem();
                item.entry = networkRecord;
                // keep the selection state of networks that were already listed
                for(SavedItem check : items) {
                    if(check == null || check.entry == null) {
                        continue;
                    }
                    
                    if(TextUtils.equals(check.entry.ssid, networkRecord.ssid)) {
                        item.checked = check.checked;
                        break;
                    }
                }
                newList.add(item);
            }
        }
        
        // The field is replaced rather than changed in place, and this runs on the UI thread,
        // where the adapter and click handlers read it.
        items = newList;
    }

    private void loadItems(final Context context) {
        // Only the call that switches the flag from false to true shows the loading state and
        // queues a task; the other calls return without doing anything.
        if(loading.compareAndSet(false, true)) {
            if (Log2.isLoggable("UserSavedListFragment", Log.DEBUG)) {
                Log2.debug("UserSavedListFragment", "load started1");
            }
            showLoading();
            if (Log2.isLoggable("UserSavedListFragment", Log.DEBUG)) {
                Log2.debug("UserSavedListFragment", "load started2");
            }
            executor.execute(new Runnable(){
                @Override
                public void run() {
                    // The flag is cleared before fetching, so a change reported while the fetch
                    // runs can queue one more load that picks up the newer list.
                    if(loading.compareAndSet(true, false)) {
                        List<WifiNetworkRecord>  wifiList = null;
                        if (Log2.isLoggable("UserSavedListFragment", Log.DEBUG)) {
                            Log2.debug("UserSavedListFragment", "load running");
                        }

                        // On any failure null is still posted, so refreshing is reset and the
                        // screen leaves the loading state; an Error is also posted and then
                        // rethrown.
                        try {
                            wifiList = SavedListManager.getInstance(context).getSavedList();
                        } catch (Exception e) {
                            if (Log2.isLoggable("UserSavedListFragment", Log.DEBUG)) {
                                Log2.debug("UserSavedListFragment", "load end");
                            }
                            UiThread.post(new Runnable(){
                                @Override
                                public void run() {
                                    onItemsLoaded(null);
                                }});
                            return;
                        } catch (Throwable t) {
                            if (Log2.isLoggable("UserSavedListFragment", Log.DEBUG)) {
                                Log2.debug("UserSavedListFragment", "load end");
                            }
                            UiThread.post(new Runnable(){
                                @Override
                                public void run() {
                                    onItemsLoaded(null);
                                }});
                            throw t;
                        }
                        // Copied to a final local so the anonymous Runnable can capture it.
                        final List<WifiNetworkRecord> finalWifiList = wifiList;
                        if (Log2.isLoggable("UserSavedListFragment", Log.DEBUG)) {
                            Log2.debug("UserSavedListFragment", "load end");
                        }

                        UiThread.post(new Runnable(){
                            @Override
                            public void run() {
                                onItemsLoaded(finalWifiList);
                            }});
                    }
                }});
        }
    }

    /**
     * Returns early when the fragment is detached; the code after the loadingContainer block uses
     * removeButton, selectedText and selectAllBox without null checks, so it needs onViewCreated
     * to have run first.
     */
    private void refreshViews() {
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        
        //show current state
        if(loadingContainer != null) {
            // While loading, the content pane stays visible with the loading container inside it,
            // and both the saved content and the empty pane are hidden.
            if(refreshing) {
                loadingContainer.setVisibility(View.VISIBLE);
                emptyPane.setVisibility(View.GONE);
                contentPane.setVisibility(View.VISIBLE);
                savedContent.setVisibility(View.GONE);
            } else {
                if(items != null && items.size() != 0) {
                    emptyPane.setVisibility(View.GONE);
                    contentPane.setVisibility(View.VISIBLE);
                    savedContent.setVisibility(View.VISIBLE);
                } else {
                    emptyPane.setVisibility(View.VISIBLE);
                    contentPane.setVisibility(View.GONE);
                    savedContent.setVisibility(View.GONE);
                }
                loadingContainer.setVisibility(View.GONE);
            }
        }

        //remove button
        List<SavedItem> selectedItems = getSelectedItems();
        // The remove button is enabled only when at least one item is ticked.
        if(selectedItems.size() > 0) {
            removeButton.setEnabled(true);
        } else {
            removeButton.setEnabled(false);
        }
        
        //select texts
        selectedText.setText(activity.getString(R.string.wifi_selected, 
                String.valueOf(getSelectedItems().size())));

        //select all state
        if(items.size()>0 && getSelectedItems().size() == items.size()) {
            // The box is ticked only when the list is non-empty and every item is ticked: with 3
            // items and 2 ticked it is cleared. The listener is detached while setting it, because
            // checkListener would otherwise overwrite every item's state.
            selectAllBox.setOnCheckedChangeListener(null);
            selectAllBox.setChecked(true);
            selectAllBox.setOnCheckedChangeListener(checkListener);
        } else {
            selectAllBox.setOnCheckedChangeListener(null);
            selectAllBox.setChecked(false);
            selectAllBox.setOnCheckedChangeListener(checkListener);
        }
    }
    
    public UserSavedListFragment() {
    }

    @Override
    public void onSavedListChanged() {
        if (Log2.isLoggable("UserSavedListFragment", Log.DEBUG)) {
            Log2.debug("UserSavedListFragment", "onChange");
        }

        UiThread.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                loadItems(activity);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.adapter = new SavedListAdapter(activity);
        this.savedWifiManager = SavedListManager.getInstance(activity);
    }

    @Override
    public void onViewCreated(View parent, Bundle savedInstanceState) {
        super.onViewCreated(parent, savedInstanceState);
        listView = (ListView) parent.findViewById(R.id.saved_list);
        loadingContainer = parent.findViewById(R.id.loading_container);
        removeButton = parent.findViewById(R.id.btn_remove);
        
        listView.setAdapter(adapter);
        savedContent = parent.findViewById(R.id.saved_content);
        selectedText = (TextView)parent.findViewById(R.id.selected);
        selectAllBox = (CheckBox)parent.findViewById(R.id.select_all);
        emptyPane = parent.findViewById(R.id.wifi_saved_list_pane_empty);
        contentPane = parent.findViewById(R.id.wifi_saved_list_pane_content);
        
        // Registered here and removed in onDestroyView, so change reports only arrive while the
        // view exists.
        savedWifiManager.addSavedListObserver(UserSavedListFragment.this);
        // Collects the ticked records and passes them to the manager; items is not changed here,
        // so the shown list changes only on a later reload.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<WifiNetworkRecord> toDelete = new ArrayList<WifiNetworkRecord>();
                for(SavedItem item : items) {
                    if(item.checked)
                        toDelete.add(item.entry);
                }
                savedWifiManager.deleteFromList(toDelete);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // A position outside items changes no state, but the list and the controls are
                // still redrawn.
                if(position < items.size()) {
                    SavedItem item = items.get(position);
                    item.checked = !item.checked;
                }
                adapter.notifyDataSetChanged();
                refreshViews();
            }
        });

        selectAllBox.setOnCheckedChangeListener(checkListener);
        
        // Starts the first load as soon as the views are bound.
        loadItems(parent.getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.layoutResId = R.layout.wifi_user_saved_list;
    }
    
    /**
     * Returns a new list on each call in list order; an empty items list gives an empty result.
     */
    public List<SavedItem> getSelectedItems() {
        List<SavedItem> selected = new ArrayList<SavedItem>();
        for(SavedItem item : items) {
            if(item.checked) {
                selected.add(item);
            }
        }
        return selected;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        savedWifiManager.removeSavedListObserver(UserSavedListFragment.this);
    }
}
