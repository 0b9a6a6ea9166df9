/*
 * Lets the user choose which launcher apps belong to a mode, rename the mode and set whether it is
 * password protected. onActivityCreated wires the views and reads the mode from the arguments.
 * LoadModesTask then builds the app list in the background, marking the mode's saved packages, and
 * hands the same list to both a list adapter and a grid adapter. Item clicks, select all and clear
 * all change the checked flags on those shared AppInfo objects. saveApps gathers the checked
 * package names into protectedApps, and SaveModesTask writes them and sends a setup report.
 * renameMode renames the mode and moves its favorite-app entry in shared preferences to the new
 * name.
 */
package com.zenrivio.modes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.font.view.FontProgressDialog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.modes.apps.LauncherApps;
import com.zenrivio.modes.apps.ModeCredentials;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class EditModeFragment extends SubPaneFragment {

    /**
     * Kept so onDestroyView can dismiss a rename dialog that is still open.
     */
    RenameModeDialogFragment renameDialog = null;
    private EditText searchEditText;
    private GridView gridView;
    private ListView listView;
    /**
     * Set by LoadModesTask and read by saveApps; it stays null until a load has run, and saveApps
     * catches the resulting exception.
     */
    private List<AppInfo> appList;
    private TextView titleView;
    /**
     * Shared state. Loading fills it with the mode's saved packages, saveApps replaces it with the
     * checked ones, and the setup report counts it.
     */
    private ArrayList<String> protectedApps;
    private LauncherApps appLister;
    private ImageButton listViewButton;
    private ImageButton gridViewButton;
    private Button saveButton;
    private Button clearAllButton;
    /**
     * Name taken from the EXTRA_PROFILENAME argument; it is passed as the stored name when saving
     * and renaming, while titleView holds the displayed name.
     */
    private String profileName;
    /**
     * Captured from the title when the rename dialog opens, then matched against the current mode
     * and the favorite-app keys once the rename succeeds.
     */
    private String oldProfileName;
    private boolean allSelected;
    /**
     * Holds the id of the active toggle button, either btn_list_view or btn_grid_view, so the
     * search watcher filters only the adapter that is showing.
     */
    private int viewMode = R.id.btn_list_view;
    private boolean appChecked;
    private CheckBox passwordCheckBox;
    private TextView renameView;
    private String selectAllText;
    private String clearAllText;
    /**
     * Initialize View Elements
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View mainView = getView();

        listView = (ListView) mainView.findViewById(R.id.applist);
        gridView = (GridView) mainView.findViewById(R.id.appGrid);
        listView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemClickListener(itemClickListener);

        searchEditText = (EditText) mainView.findViewById(R.id.edit_text_search);
        searchEditText.requestFocus();

        titleView = (TextView) mainView.findViewById(R.id.pageTitle);
        renameView = (TextView) mainView.findViewById(R.id.txtView_change_mode);

        selectAllText = getResources().getString(R.string.label_btn_select_all);
        clearAllText = getResources().getString(R.string.applock_btn_clear_all);

        listViewButton = (ImageButton) mainView.findViewById(R.id.btn_list_view);
        gridViewButton = (ImageButton) mainView.findViewById(R.id.btn_grid_view);
        saveButton = (Button) mainView.findViewById(R.id.btn_save);
        clearAllButton = (Button) mainView.findViewById(R.id.btn_selected_clear_all);
        allSelected = false;

        renameView.setPaintFlags(renameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        renameView.setText(getResources().getString(R.string.label_rename_mode));
        renameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showRenameDialog(v);

            }
        });
        listViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchView(v);
            }
        });

        gridViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchView(v);
            }
        });

        clearAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectApps(v);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveApps(v);
            }
        });

        passwordCheckBox = (CheckBox) mainView
                .findViewById(R.id.chkbox_password_protect);
        // Without arguments the title stays as laid out and profileName stays null, and the load
        // still runs.
        Bundle args = getArguments();
        if (args != null) {
            titleView.setText(args.getString("EXTRA_MODE_TITLE"));
            passwordCheckBox.setChecked(args.getBoolean("EXTRA_ISLOCKED"));
            profileName = args.getString("EXTRA_PROFILENAME");
        }
        loadApps();

    }

    private void loadApps() {
        new LoadModesTask( getActivity() ).execute(null, null);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        /**
         * select or unselect app while clicking on it.
         * */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long l_Id) {
            // The cast expects both the list adapter and the grid adapter to extend
            // BaseModeAdapter.
            BaseModeAdapter adapter = (BaseModeAdapter)parent.getAdapter();
            AppInfo info = (AppInfo) adapter.getItem(position);
            // The clicked item's flag is toggled before the holder check, so when the row has no
            // holder the toggle stays but the copies are not synced and the buttons are not
            // updated.
            info.setChecked(! info.isChecked());

            BaseModeAdapter.ModeViewHolder holder = (BaseModeAdapter.ModeViewHolder) view.getTag();
            if (holder == null) {
                return;
            }

            // position indexes the filtered list. Every entry in the full list with the same
            // package name, compared without case, gets the new checked state. Example: filtering
            // "ma" shows Maps at position 0, and clicking it checks Maps in the full list too.
            if (info.isChecked()) {
                List<AppInfo> allModes = adapter.getModes();
                List<AppInfo> filtredModes = adapter.getFilteredModes();
                for( int index = 0; index < allModes.size(); ++ index ) {
                    if(filtredModes.get(position).getPackageName().equalsIgnoreCase(allModes.get(index).getPackageName())){
                        allModes.get(index).setChecked(true);
                    }
                }
                adapter.notifyDataSetChanged();
            } else {
                List<AppInfo> allModes = adapter.getModes();
                List<AppInfo> filtredModes = adapter.getFilteredModes();
                for( int index = 0; index < allModes.size(); ++ index ) {
                    if(filtredModes.get(position).getPackageName().equalsIgnoreCase(allModes.get(index).getPackageName())){
                        allModes.get(index).setChecked(false);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            updateButtons(adapter);
        }
    };

    /**
     * Save is enabled only while something is selected. The clear-all button then reads clear all;
     * otherwise it reads select all and allSelected is reset.
     */
    private void updateButtons(BaseModeAdapter adapter) {
        if (adapter.hasSelected()) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }
        if (adapter.hasSelected()) {
            clearAllButton.setText(clearAllText);
            allSelected = adapter.isAllSelected();
        } else {
            clearAllButton.setText(selectAllText);
            allSelected = false;
        }
    }

    /**
     * Async task that loads the app list of the profile
     */
    private class LoadModesTask extends AsyncTask<Void, Void, List<AppInfo> > {
        ProgressDialog progressDialog = null;
        /**
         * The dialog keeps the activity as its owner, so the later background and post-execute
         * steps can reach a context and the owner activity through it.
         */
        public LoadModesTask(Activity activity){
            progressDialog = new FontProgressDialog(activity);
            progressDialog.setOwnerActivity(activity);
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog is shown only while the fragment is attached, since getString
            // needs a host.
            if( isAdded() ){
                progressDialog.setMessage(getString(R.string.dlg_loading));
                progressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected List<AppInfo> doInBackground(Void... params) {
            appList = new ArrayList<AppInfo>();
            List mainApplist = new ArrayList();
            // Records profileName as the temp mode before the app list is built.
            ModeCredentials.setTempMode(profileName, progressDialog.getContext().getApplicationContext());
            appLister = new LauncherApps(progressDialog.getContext());
            protectedApps = new ArrayList<String>();
            mainApplist = appLister.getLauncherActivities();
            // Saved packages are looked up by the displayed title and not by profileName, so the
            // title must already be set from the arguments.
            protectedApps = ModeCredentials.loadProfilePackages(progressDialog.getContext().getApplicationContext(), titleView
                    .getText().toString());

            if (Log2.isLoggable( "EditModeFragment", Log.DEBUG )) {
                Log2.debug("HomeActivity", "mainappList>>>>" + mainApplist
                        + " protectedList>>>>>>>>." + protectedApps);
            }
            // Combines the launcher activities with the saved package names into AppInfo items;
            // the shown code only reads their checked flags.
            appList = appLister.getAppInfos(mainApplist, protectedApps);
            if (Log2.isLoggable( "EditModeFragment", Log.DEBUG )) {
                Log2.debug("HomeActivity", "mListe>>>>" + appList);
            }

            return appList;
        }

        @Override
        protected void onPostExecute(List<AppInfo> result) {
            updateLists(result);
        }

        protected void updateLists(List<AppInfo> result){
            // Returns when the fragment is no longer attached; the adapters are never set and the
            // progress dialog is not dismissed.
            if( !isAdded() ){
                return;
            }
            // Both adapters get the same result list plus a copy of it, so a check made through
            // either adapter shows in the other and in appList.
            List<AppInfo> initialList = new ArrayList<AppInfo>(result);
            listView.setAdapter(new ListModeAdapter(progressDialog.getOwnerActivity(), result,initialList));
            gridView.setAdapter( new GridModeAdapter(progressDialog.getContext(), result, initialList, gridView) );
            BaseModeAdapter listAdapter = (BaseModeAdapter) listView.getAdapter();
            updateButtons(listAdapter);
            progressDialog.dismiss();

            // The search watcher is added only after both adapters exist, because it casts and
            // filters them.
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                    if (Log2.isLoggable( "EditModeFragment", Log.DEBUG )) {
                        Log2.debug("EditModeFragment", "after text changed :" + s);
                    }

                    if (viewMode == R.id.btn_list_view) {
                        ((BaseModeAdapter) listView.getAdapter()).getFilter()
                                .filter(s);
                    } else {
                        ((BaseModeAdapter) gridView.getAdapter()).getFilter()
                                .filter(s);
                    }

                    // Buttons are always recomputed from the list adapter, even in grid view; this
                    // works because both adapters share their items.
                    BaseModeAdapter adapter = (BaseModeAdapter) listView.getAdapter();
                    updateButtons(adapter);
                }
            });
        }
    }

    /**
     * Collects the package name of each checked item in appList into a fresh protectedApps. Any
     * exception, such as a null appList before loading ends, is only logged and nothing is saved.
     */
    public void saveApps(View v) {

        protectedApps = new ArrayList<String>();

        try {
            for (int i = 0; i <= appList.size() - 1; i++) {
                appChecked = appList.get(i).isChecked();
                if (appChecked) {
                    protectedApps.add(appList.get(i).getPackageName()
                            .toString());
                }
            }
            GridModeAdapter adapter = (GridModeAdapter) gridView.getAdapter();
            // Passes the grid adapter's mode list to ModeCredentials before the background save
            // starts.
            ModeCredentials.setApps(adapter.getModeList());
            new SaveModesTask().execute(null, null);
        } catch (Exception e) {

            if (Log2.isLoggable( "EditModeFragment", Log.ERROR )) {
                Log2.error("Add Packages ", "Exception :" + e.toString());
            }
        }
    }

    private class SaveModesTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        public SaveModesTask() {
            progressDialog = new FontProgressDialog(EditModeFragment.this.getActivity());
        }

        /**
         * The last argument is 1 when the password box is checked and 0 otherwise. When the edited
         * mode is the current one, compared without case, HomeActivity is flagged for refresh and
         * the app cache is rebuilt for it.
         */
        protected Void saveInBackground(Void... params) {
            ModeCredentials.savePackages(protectedApps, progressDialog.getContext().getApplicationContext(),
                    profileName, titleView.getText().toString(), passwordCheckBox
                            .isChecked() ? 1 : 0);

            if (ModeCredentials.getCurrentMode(progressDialog.getContext().getApplicationContext()).equalsIgnoreCase(titleView.getText().toString())) {
                HomeActivity.needsRefresh = true;
                ModeCredentials.rebuildAppCache(titleView.getText().toString(), progressDialog.getContext().getApplicationContext());
            }
            reportSetupProfile(progressDialog.getContext().getApplicationContext(), titleView.getText().toString());

            return null;
        }

        /**
         * The toast uses the application context, so it shows even if the fragment has since been
         * detached; the back stack is popped only while the fragment is still attached.
         */
        protected void onSaveFinished(Void result) {

            ToastFactory.createWithText(progressDialog.getContext().getApplicationContext(), titleView.getText().toString() + " "
                    + progressDialog.getContext().getApplicationContext().getString(R.string.lbl_save_success), Toast.LENGTH_SHORT).show();
            try {
                // The dismiss is wrapped so that an exception from it is only logged and the pop
                // below still runs.
                progressDialog.dismiss();
            } catch (Exception e) {
                Log2.debug("EditModeFragment", "onPostExecute()", e);
            }
            if (isAdded()) {
                getFragmentManager().popBackStack();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return saveInBackground(params);
        }

        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.dlg_saving));
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            onSaveFinished(result);
        }
    }

    /**
     * With any item selected, the button clears the whole list; with none, it selects all. Both
     * adapters are updated so the list and grid stay the same.
     */
    public void selectApps(View v) {

        GridModeAdapter gridAdapter = (GridModeAdapter) gridView.getAdapter();
        ListModeAdapter listAdapter = (ListModeAdapter) listView.getAdapter();
        if (listAdapter.hasSelected()) {
            allSelected = listAdapter.isAllSelected();
            gridAdapter.deselectAll();
            listAdapter.deselectAll();
        } else {
            allSelected = false;
            gridAdapter.selectAll();
            listAdapter.selectAll();
        }

        updateButtons(gridAdapter);
    }

    public void showRenameDialog(View v) {

        android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            Log2.debug("EditModeFragment", "Show Rename Dialog");
            renameDialog = new RenameModeDialogFragment(new RenameModeDialogFragment.RenameCallback() {
                @Override
                public void onRename(String newName) {
                    EditModeFragment.this.renameMode(newName);
                }
            });
            Bundle args = new Bundle();
            // The name is saved before the dialog opens so renameMode can later match the current
            // mode and the favorite keys against it.
            oldProfileName = titleView.getText().toString();
            args.putString("key_default_name", titleView
                    .getText().toString());
            renameDialog.setArguments(args);
            renameDialog.show(activity.getSupportFragmentManager(), getResources().getString(
                    R.string.lbl_rename_mode));
        }

    }

    @Override
    public void onDestroyView() {
        if( renameDialog != null ){
            renameDialog.dismiss();
            renameDialog = null;
        }
        super.onDestroyView();

    }

    /**
     * setProfile returning false shows the txt_profile_exist toast and changes nothing else.
     */
    public void renameMode(String newModeName) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        boolean isUpdated = ModeCredentials.setProfile(activity.getApplicationContext(), profileName,
                newModeName);
        if (isUpdated) {
            titleView.setText(newModeName);

            if( Log2.isLoggable( "EditModeFragment", Log.DEBUG ) ){
                Log2.debug( "EditModeFragment", "oldProfileName:" + oldProfileName + " activeProfileName:" + ModeCredentials.getCurrentMode(activity.getApplicationContext()) );
            }

            // When the renamed mode is the active one, the active-mode setting moves to the new
            // name so it keeps pointing at it.
            if (ModeCredentials.getCurrentMode(activity.getApplicationContext()).equalsIgnoreCase(oldProfileName))
                ModeCredentials.setCurrentMode(newModeName,
                        activity.getApplicationContext());

            SharedPreferences prefManager = PreferenceManager
                    .getDefaultSharedPreferences(activity);

            String jObject = prefManager
                    .getString("prefFavoriteApps",
                            null);

            // Move the favorite apps stored under the old profile name to the new one
            if( jObject != null && jObject.trim().length() > 0 ){
                // Rebuilds the favorite-apps JSON with the old key renamed. Example:
                // {"Guest":[a],"Kids":[b]} renamed from guest to Family gives
                // {"Family":[a],"Kids":[b]}. A JSONException leaves the stored value as it was.
                try {
                    JSONObject jsonObject = new JSONObject(jObject);
                    JSONArray jArray = jsonObject.names();
                    Map<String, JSONArray> jObjectMap = new HashMap<String, JSONArray>();
                    if (jArray != null) {
                        for (int i = 0; i < jArray.length(); ++i) {
                            // This local shadows the profileName field inside the loop.
                            String profileName = jArray.getString(i);
                            if(oldProfileName.equalsIgnoreCase(profileName)){
                                profileName = newModeName;
                            }
                            jObjectMap.put(profileName, jsonObject.getJSONArray(jArray.getString(i)));
                        }

                        JSONObject strObject = new JSONObject(jObjectMap);

                        prefManager.edit()
                                .putString("prefFavoriteApps",
                                        strObject.toString())
                                .commit();
                    }
                } catch (JSONException e) {
                }
            }

            // Set on every successful rename, whether or not favorites were stored.
            HomeActivity.needsRefresh = true;
        } else {
            ToastFactory.createWithText(activity.getApplicationContext(),
                    getResources().getString(R.string.txt_profile_exist),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Switching view re-runs the current search on the adapter now being shown, because the text
     * watcher only filtered the one that was visible while typing.
     */
    public void switchView(View v) {

        if (v.getId() == R.id.btn_list_view) {
            viewMode = R.id.btn_list_view;
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if( listView.getAdapter() != null ){
                ListModeAdapter listAdapter = (ListModeAdapter) listView.getAdapter();
                listAdapter.getFilter().filter(searchEditText.getText().toString());
                listAdapter.notifyDataSetChanged();
            }
            listViewButton.setImageResource(R.drawable.ic_listview_active);
            gridViewButton
                    .setImageResource(R.drawable.ic_gridview_inactive);

        } else if (v.getId() == R.id.btn_grid_view) {
            viewMode = R.id.btn_grid_view;
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            if( gridView.getAdapter() != null ){
                GridModeAdapter gridAdapter = (GridModeAdapter) gridView.getAdapter();
                gridAdapter.getFilter().filter(searchEditText.getText().toString());
                gridAdapter.notifyDataSetChanged();
            }
            listViewButton
                    .setImageResource(R.drawable.ic_listview_inactive);
            gridViewButton.setImageResource(R.drawable.ic_gridview_active);

        }
    }

    /**
     * The value field is the size of protectedApps at report time, or 0 when it is null.
     */
    private void reportSetupProfile(Context context, String profileName) {

        ReportManager2 reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable2()) {
            Report report = ReportBuilder.create("event");
            int protectedAppCount = 0;
            if (null != protectedApps) {
                protectedAppCount = protectedApps.size();
            }
            report.putField("event",
                    "privacy_profile_setup");
            report.putField("category", "Profile");
            report.putField("action", "Profile Setup");
            report.putField("value", String.valueOf(protectedAppCount));
            report.putField("label", profileName);
            report.putField("feature", "Privacy");
            report.putField("screen", "Privacy - Profiles");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("desired", "true");

            reportManager.report2(report);

            Log2.debug("REPORT", "reportEventSetupProfile");
        }
    }

    /**
     * Sets the inherited title and layoutResId fields from the modes feature strings and the mode
     * view layout.
     */
    @Override
    protected void onInitializeAttributes(Context context) {

        super.onInitializeAttributes(context);

        title = context.getString(R.string.feature_modes);
        layoutResId = R.layout.activity_mode_view;

    }

}
