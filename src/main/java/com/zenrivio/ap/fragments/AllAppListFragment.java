/*
 * Shows every installed app in an expandable list with a filter box, a sort spinner and an
 * alphabet scroll bar. onLoadStart and onLoadEnd set a static loading flag, and while it is set
 * the filter-task callbacks and sort refreshes do nothing. Typed text goes to the adapter's
 * filter, and the task callbacks first show a busy state and then install the filtered result and
 * re-expand saved groups. Privacy-manager changes, item changes and cloud scan results all trigger
 * a full reload on the UI thread. Listeners are added in onViewCreated and onResume and removed in
 * onDestroyView and onPause.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;

import com.zenrivio.AppPrivacy.settings.PrivacySettings;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanResult;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanner;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.ap.data.AppDataFilter;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.mc20.ReputationResult;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.widget.AlphaIndexerScrollBar;

import java.util.List;

public final class AllAppListFragment extends ExpandableAppListFragment
    implements TextWatcher, AppDataFilter.Listener, AppListTask.Listener, AppPrivacyManager.PrivacyListener {
    /**
     * Static, so one flag covers every instance; AppFragmentTabs reads it through isLoading() to
     * learn whether this tab is busy.
     */
    private static boolean loading = false;

    private EditText filterEditText;
    private Spinner sortSpinner;
    private AlphaIndexerScrollBar indexerScrollBar;

    /**
     * Manager sort code: 2 is rating, 1 is A-Z and 3 is category. Only mode 1 shows the alphabet
     * indexer.
     */
    private int sortMode;
    /**
     * Spinner labels in position order. SortSelectedListener maps position 0 to mode 2, 1 to mode
     * 1 and 2 to mode 3, and SortSpinnerAdapter takes its item count from this array.
     */
    private final int[] sortLabelIds = new int[] {
        ResourceIds.StringRes.ap_sort_app_by_rating,
        ResourceIds.StringRes.ap_sort_app_by_a_z,
        ResourceIds.StringRes.ap_sort_app_by_category
    };

    /**
     * Registered with PrivacySettings under key 1 from onResume until onPause.
     */
    private CloudScanListener cloudScanListener = new CloudScanListener();
    
    public static boolean isLoading() {
        return loading;
    }

    /**
     * Does nothing until onViewCreated has found the bar. When shown, the list's adapter is cast
     * to SectionIndexer, so the adapter in use must implement it.
     */
    private void updateIndexerBar(boolean showIndexer) {
        if (indexerScrollBar != null) {
            indexerScrollBar.setVisibility(showIndexer ? View.VISIBLE : View.GONE);
            
            if (showIndexer) {
                ExpandableListView elv = getExpandableListView();
                if (elv != null) {
                    indexerScrollBar.setEnabled(true);
                    indexerScrollBar.attach(elv, (SectionIndexer) elv.getExpandableListAdapter());
                }
            }
        }
    }

    /**
     * Keeps sorting off while a load runs or when there are no rows, so the sort order cannot
     * change under a partial or empty list.
     */
    private void updateSortSpinner() {
        if (isLoading() || listAdapter == null || listAdapter.isEmpty()) {
            sortSpinner.setEnabled(false);
        } else {
            sortSpinner.setEnabled(true);
        }
    }
    
    /**
     * The bar needs both A-Z mode and a non-empty adapter; for example, with sortMode 2 it is
     * hidden even when the list is full.
     */
    private void updateIndexerVisibility() {
        if (sortMode != 1 || listAdapter == null || listAdapter.isEmpty()) {
            updateIndexerBar(false);
        } else {
            updateIndexerBar(true);
        }
    }
    
    /**
     * Reapplies each group's stored expanded flag to the list view. It only expands groups and
     * never collapses them, and it assumes listAdapter is set.
     */
    private void expandSelectedGroups() {
        int size = listAdapter.getGroupCount();
        for (int i = 0; i < size; i++) {
            AppGroupListAdapter.Group group = listAdapter.groupAt(i);
            if (group != null && group.expanded)
                listView.expandGroup(i);
        }
    }

    /**
     * Busy state for a filter run: the list and indexer ignore touches and the progress view shows
     * the wait text.
     */
    private void showProcessing() {
        listView.setEnabled(false);
        indexerScrollBar.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
        statusText.setText(ResourceIds.StringRes.ap_process_wait);
    }
    
    /**
     * Undoes showProcessing and sets the status text to the loading string for the result about to
     * be shown.
     */
    private void showLoading() {
        listView.setEnabled(true);
        indexerScrollBar.setEnabled(true);
        progressView.setVisibility(View.GONE);
        statusText.setText(ResourceIds.StringRes.ap_loading);
    }

    /**
     * Used by every change notification. getActivity() is checked a second time inside the
     * Runnable because the fragment can detach before the posted reload runs.
     */
    private void refreshOnUiThread() {
        Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    if (getActivity() != null) {
                        reloadList();
                    }
                }
            });
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Key 1 must match the one passed to removeScanListener in onPause.
        PrivacySettings.getInstance(getActivity()).addScanListener(1, cloudScanListener);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        PrivacySettings.getInstance(getActivity()).removeScanListener(1, cloudScanListener);
    }

    @Override
    public void onPreExecute() {
        Log2.debug("AllAppListFragment", "onPreExcecute");
        final Activity act = getActivity();
        // Skipped while a load is running. The UI change is posted because views must be touched
        // on the UI thread. getActivity() is checked again when the Runnable runs, in case the fragment was
        // detached in between.
        if (act != null && !isLoading()) {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    if (getActivity() != null) {
                        showProcessing();
                    }
                }
            });
        }
    }

    @Override
    public void onPostExecute() {
        Log2.debug("AllAppListFragment", "onPostExcecute");
        
        // A full load owns the list while the flag is set, and with no adapter there is nothing to
        // publish.
        if (isLoading() || listAdapter == null)
            return;
        
        // If the filter text changed during the run, the filter is run again with the current text
        // instead of publishing the older result.
        if (listAdapter.hasPendingFilter()) {
            listAdapter.applyFilter(filterEditText.getText().toString());
        } else {
            final Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        if (getActivity() != null) {
                            showLoading();
                            // The result is applied, then the adapter is set on the list again
                            // before the groups are expanded, so expandGroup acts on the refreshed
                            // data. The spinner and indexer are updated from the new item count.
                            listAdapter.applyFilterResult();
                            
                            setListAdapter(listAdapter);
                            updateIndexerVisibility();
                            updateSortSpinner();
                            expandSelectedGroups();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onCancelled() {
    }

    
    @Override
    public void afterTextChanged(Editable s) {
        // The listener is set again on each edit because the adapter can be replaced by a reload.
        // Results come back through this fragment's filter callbacks.
        Log2.debug("AllAppListFragment", "afterTextChanged");
        if (listAdapter != null) {
            listAdapter.setFilterListener((AppDataFilter.Listener) this);
            listAdapter.applyFilter(s.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onItemsChanged(List<String> pkgNames) {
        Log2.debug("AllAppListFragment", "onAppPrivacyKept");
        refreshOnUiThread();
    }

    @Override
    public void onItemsRemoved(List<String> pkgNames) {
        Log2.debug("AllAppListFragment", "onAppPrivacyRemoved");
        refreshOnUiThread();
    }

    /**
     * Ignored while the manager is still processing. Otherwise only bit 0x20 matters; for example,
     * type 0x22 gives 0x22 & 0x20 = 0x20, so the list reloads, while type 0x02 gives 0 and nothing
     * happens.
     */
    @Override
    public void onPrivacyStateChanged(int type) {
        final Activity act = getActivity();
        if (act != null && !AppPrivacyManager.getInstance(act).isProcessing()) {
            if ((type & 0x20) != 0) {
                Log2.debug("AllAppListFragment", "onAPStatusChanged : AppPrivacyChange");
                refreshOnUiThread();
            }
        }
    }

    private static void setLoading(boolean isLoading) {
        loading = isLoading;
    }
    
    /**
     * Re-sorts the current adapter with the manager's sort mode and rebinds it. It is skipped
     * during a load because onLoadEnd performs the same updates.
     */
    private void refreshViews(Activity act) {
        if (!isLoading()) {
            if (listAdapter != null) {
                listAdapter.sort();
                setListAdapter(listAdapter);
            }
            
            updateSortSpinner();
            updateIndexerVisibility();
            expandSelectedGroups();
        }
    }
    
    /**
     * Sends one "event" report per real sort change, using the chosen order as the label. Nothing
     * is sent when the report manager is unavailable.
     */
    private void reportSortChange(Context ctx, String sortBy) {
        ReportManager2 reportManager = new ReportManagerDelegate(ctx);
        if (reportManager.isAvailable2()) {

            Report report = ReportBuilder.create("event");
            report.putField("event", "privacy_data_exposure_sort");
            report.putField("feature", "Privacy");
            report.putField("screen", "Privacy - Data Exposure - All");
            report.putField("category", "Data Exposure");
            report.putField("action", "Sort");
            report.putField("label", sortBy);
            reportManager.report2(report);
            Log2.debug("REPORT", "reportEventSortingReport");
        }
    }
    
    /**
     * A new loader starts with the text already in the filter box, so a reload keeps the user's
     * filter. filterEditText must already be set, which onViewCreated does before calling super.
     */
    @Override
    protected AppGroupListAdapter createListAdapter(Activity act) {
        AppListLoader loader = new AppListLoader(act);
        loader.setFilterText(filterEditText.getText().toString());
        return loader;
    }
    
    /**
     * The flag is raised before super.onLoadStart() so that any callback triggered during the load
     * start already sees the list as busy.
     */
    @Override
    protected void onLoadStart() {
        Log2.debug("AllAppListFragment", "onLoadStart ++++++++");
        setLoading(true);
        
        super.onLoadStart();
        
        indexerScrollBar.setEnabled(false);
        Log2.debug("AllAppListFragment", "onLoadStart --------");
    }
    
    /**
     * The flag is cleared first because updateSortSpinner and the task callbacks check it. The
     * task listener is attached only after the load, so onPreExecute and onPostExecute arrive only
     * for later filter runs.
     */
    @Override
    protected void onLoadEnd() {
        Log2.debug("AllAppListFragment", "onLoadEnd ++++++++");
        setLoading(false);
        
        super.onLoadEnd();
        
        expandSelectedGroups();
        updateSortSpinner();
        updateIndexerVisibility();
        
        listAdapter.setTaskListener((AppListTask.Listener) this);
        Log2.debug("AllAppListFragment", "onLoadEnd --------");
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        layoutResId = ResourceIds.LayoutRes.ap_all_app_list_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fragment is the watcher for its own filter box, so afterTextChanged drives
        // filtering.
        filterEditText = (EditText) view.findViewById(ResourceIds.IdRes.filter_app);
        filterEditText.addTextChangedListener(this);

        indexerScrollBar = (AlphaIndexerScrollBar) view.findViewById(ResourceIds.IdRes.indexerScrollBar);

        // Labels are resolved in sortLabelIds order so that spinner positions line up with the
        // mapping in SortSelectedListener.
        CharSequence[] items = new CharSequence[sortLabelIds.length];
        for (int i = 0; i < sortLabelIds.length; i++) {
            items[i] = getString(sortLabelIds[i]);
        }

        sortSpinner = (Spinner) view.findViewById(ResourceIds.IdRes.spinner_sort_app);
        SortSpinnerAdapter adapter = new SortSpinnerAdapter(getActivity(), ResourceIds.LayoutRes.spinner_light_item, items);
        adapter.setDropDownViewResource(ResourceIds.LayoutRes.spinner_light_dropdown_item);
        sortSpinner.setAdapter(adapter);
        sortSpinner.setOnItemSelectedListener(new SortSelectedListener());
        // The spinner stays off until onLoadEnd finds a non-empty list.
        sortSpinner.setEnabled(false);

        // Each new view starts in rating mode. Because the spinner's first position also maps to
        // mode 2, its initial selection callback changes nothing and sends no report.
        AppPrivacyManager.getInstance(getActivity()).setSortMode(2);
        sortMode = AppPrivacyManager.getInstance(getActivity()).getSortMode();

        // Paired with removeListener in onDestroyView().
        AppPrivacyManager.getInstance(getActivity()).addListener(this);
        // super.onViewCreated runs last, so anything it triggers finds the views, the sort mode
        // and the manager listener already in place.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Unregisters from both the manager and the adapter before the views go away, so late
        // notifications do not reach them.
        AppPrivacyManager.getInstance(getActivity()).removeListener(this);
        
        if (listAdapter != null)
            listAdapter.removeListener(this);
        
        super.onDestroyView();
    }

    /**
     * Each case acts only when the mode really changes: it stores the mode locally and in the
     * manager, then re-sorts. When the user picks the current mode again, sortBy stays empty and
     * no report is sent.
     */
    private class SortSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String sortBy = "";
            
            switch (position) {
                case 0:
                    if (sortMode != 2) {
                        sortMode = 2;
                        AppPrivacyManager.getInstance(getActivity()).setSortMode(2);
                        refreshViews(getActivity());
                        
                        sortBy = "High-Low";
                    }

                    break;

                case 1:
                    if (sortMode != 1) {
                        sortMode = 1;
                        AppPrivacyManager.getInstance(getActivity()).setSortMode(1);
                        refreshViews(getActivity());
                        
                        sortBy = "A-Z";
                    }
                    break;

                case 2:
                    if (sortMode != 3) {
                        sortMode = 3;
                        AppPrivacyManager.getInstance(getActivity()).setSortMode(3);
                        refreshViews(getActivity());
                        
                        sortBy = "Category";
                    }
                    break;

                case 3:
                    if (sortMode != 4) {
                        sortMode = 4;
                        AppPrivacyManager.getInstance(getActivity()).setSortMode(4);
                        refreshViews(getActivity());
                    }
                    break;
            }
            
            // A report is sent only after a real change, and only while the fragment is attached.
            Activity act = getActivity();
            if (act != null && !TextUtils.isEmpty(sortBy)) {
                reportSortChange(act.getApplicationContext(), sortBy);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Count and items come from sortLabelIds through the context, not from the array passed to the
     * constructor, so positions always follow that array.
     */
    private class SortSpinnerAdapter extends ArrayAdapter {
        private Context context;

        public SortSpinnerAdapter(Context context, int resource, CharSequence[] objects) {
            super(context, resource, objects);

            this.context = context;
        }

        /**
         * pos must be a valid index into sortLabelIds.
         */
        public CharSequence getSortLabel(int pos) {
            CharSequence label = null;

            label = context.getText(sortLabelIds[pos]);

            return label;
        }

        @Override
        public int getCount() {
            return sortLabelIds.length;
        }

        @Override
        public Object getItem(int pos) {
            return getSortLabel(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every row has id 0; the selection listener goes by position only.
            return 0;
        }
    }

    @Override
    public void onDetach() {
        Log2.debug("AllAppListFragment", "onDetach()");
        
        // Releases the adapter when the fragment leaves its activity.
        if (listAdapter != null)
            listAdapter.release();
        
        super.onDetach();
    }

    private class CloudScanListener implements CloudScanner.Listener {

        @Override
        public void onCloudScanProgress(ReputationResult rep, int position, int total) {
        }

        /**
         * Any scan result reloads the whole list; progress and completion are ignored.
         */
        @Override
        public void onCloudScanResult(int status, CloudScanResult result) {
            refreshOnUiThread();
        }

        @Override
        public void onCloudScanDone() {
        }
    }

}
