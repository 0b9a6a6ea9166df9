/*
 * Shows a restore pane with one row per restorable data type (an SMS item only when the device
 * supports SMS, a Contacts item always added) and drives each restore from tap to start. A row tap
 * passes a running-task check and an enabled check. It then goes either to a confirmation dialog
 * or, when PIN features are active, through an optional unmetered-network warning and a PIN
 * activity; both paths end in startRestoreOrPickAccount. On newer platforms a Contacts restore
 * first goes through an account picker, whose choice comes back in onActivityResult.
 * RestoreManager does the restore work and reports back through refreshRow and updateProgress,
 * which redraw rows through RowHolder objects kept per data type.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.app.AppDialog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ContactAccount;
import com.ixsarix.activities.BackupProgressListener;
import com.ixsarix.activities.ComponentMenuItem;
import com.ixsarix.activities.FeatureMenu;
import com.ixsarix.activities.PopUpMenuActivity;
import com.ixsarix.backup.ContactAccountHelper;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.restore.BaseRestore;
import com.ixsarix.restore.RestoreManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.NetworkWarningDialog;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public final class RestoreMenuFragment
extends SubPaneFragment
implements View.OnClickListener, BackupProgressListener
{
    /**
     * Ids of the menu items in row order; a row's position indexes this array, and the id itself
     * (0 SMS, 1 Contacts) becomes the row's view id.
     */
    int[] menuIds;
    /**
     * Row views keyed by data type, filled by createRowView so that restore callbacks can find the
     * row to redraw.
     */
    Hashtable<DataTypes, RowHolder> rowHolders = new Hashtable(2);
    RestoreManager restoreManager;
    FeatureMenu menu;
    
    /**
     * Parallel arrays describing the accounts offered in the last picker; entry i of accountIds is
     * i + 1, which maps the picker's 1-based result back to an array index.
     */
    private int[] accountIds;
    private String[] accountNames;
    private String[] accountTypes;
    private final String ACCOUNT_NAMES_KEY = "BUNDLE_CONTACT_ACC_NAMES";
    private final String ACCOUNT_TYPES_KEY = "BUNDLE_CONTACT_ACC_TYPES";
    private final String ACCOUNT_IDS_KEY = "BUNDLE_CONTACT_ACC_IDS";
    /**
     * These match the literal request codes used elsewhere: 2 for the account picker and 15 for
     * the network warning.
     */
    private final int accountPickerRequest = 2;
    private final int permissionRequest = 15;
    /**
     * Row id of the tap waiting on the PIN screen; read again when that screen returns 999.
     */
    private int pendingActionId = 0;
    /**
     * Static, so a row tap parked behind the network warning is kept even if this fragment
     * instance is recreated; -1 means none is parked.
     */
    private static int savedActionId = -1;
    
    /**
     * Extras sent with the PIN request: the prompt text and the submit button label.
     */
    private static final String REASON_EXTRA = "com.zenrivio.pinmanager.MainMenuPinActivity.reason";
    private static final String SUBMIT_EXTRA = "com.zenrivio.pinmanager.MainMenuPinActivity.submit";
    AppConfigStore settings;
    ConfigManager configManager;
    
    /**
     * Options-menu id of the Refresh entry, handled in onOptionsItemSelected.
     */
    private final int refreshMenuId = 1;
    
    @Override
    public void onClick(View view)
    {
        int i = view.getId();
        DataTypes types = getDataType(i);
        // A tap on a row whose data type already has a restore running is dropped here, so a
        // second tap on a busy row starts nothing.
        if (types != null)
        {
            BaseRestore restore = restoreManager.getRestore(types);
            if ((restore != null) && (restore.isRunning()))
            {
                Log2.debug("RestoreMenuFragment", "There is an restore task already running");
                return;
            }
        }
        ComponentMenuItem menuItem = menu.getItem(view.getId());
        // A disabled feature shows a toast and stops the tap here.
        if (!menuItem.isEnabled(getActivity()))
        {
            showFeatureUnavailable(CommonPhoneUtils.getFeatureUnavailableInfo(getActivity().getApplicationContext()));
            return;
        }
        // Without PIN features, the confirmation dialog (createConfirmDialog via onCreateDialog)
        // is the only step before the restore.
        if (!AppConfigStore.getInstance(getActivity()).isActivationEnablePinFeatures()) {
            showDialog(view.getId());
        }
        else
        {
            // Kept for the PIN result, which arrives later in onActivityResult under request code
            // 11.
            pendingActionId = view.getId();
            if (settings.isEnableOnWifiOnly())
            {
                NetworkManagerDelegate networkManager = new NetworkManagerDelegate(getActivity());
                // On an unmetered network go straight to the PIN screen; otherwise park the id in
                // savedActionId and show the warning, whose result under request 15 resumes with
                // requestPinThenRestore.
                if (networkManager.isActiveNetworkSatisfied(NetworkManager.Constraint.UnMetered)){
                    requestPinThenRestore(pendingActionId);
                }
               
                else{
                    savedActionId = view.getId();
                    NetworkWarningDialog.show(this, permissionRequest);
                }
               
            }
            else
            {
                requestPinThenRestore(pendingActionId);
            }
        }
    }
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Sets the feature name and layout resource held by the SubPaneFragment base before any
        // view is created.
        feature = context.getString(ResourceIds.StringRes.feature_restore);
        layoutResId = ResourceIds.LayoutRes.restore_list_layout;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The flag marks the bundle as written here, and onViewStateRestored ignores bundles
        // without it; the account arrays are saved so a picker result that arrives after
        // recreation can still be mapped to a name and type.
        outState.putBoolean(QuaveVexIntents.SHOW_MENU_SAVE_INSTANCE.toString(), true);
        outState.putStringArray(ACCOUNT_NAMES_KEY, accountNames);
        outState.putStringArray(ACCOUNT_TYPES_KEY, accountTypes);
        outState.putIntArray(ACCOUNT_IDS_KEY, accountIds);
    }
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        if ((savedInstanceState == null) || (!savedInstanceState.getBoolean(QuaveVexIntents.SHOW_MENU_SAVE_INSTANCE.toString(), false))) {
            return;
        }
        accountNames = savedInstanceState.getStringArray(ACCOUNT_NAMES_KEY);
        accountTypes = savedInstanceState.getStringArray(ACCOUNT_TYPES_KEY);
        accountIds = savedInstanceState.getIntArray(ACCOUNT_IDS_KEY);
    }
    
    /**
     * Builds the confirmation for SMS (0) or Contacts (1): OK continues to
     * startRestoreOrPickAccount and Cancel dismisses the managed dialog. Any other id yields null.
     */
    private Dialog createConfirmDialog(final int id)
    {
        final DataTypes types = getDataType(id);
        Object dialog;
        String message;
        switch (id)
        {
            case 0:
            case 1:
                // The type's display name is filled into the duplicate-restore warning template.
                message = StringFormatter.format(getString(ResourceIds.StringRes.ws_restore_duplicate_prompt), new String[] { types.getTypeName(getActivity()) });
                dialog = new AppDialog.DialogBuilder(getActivity()).setTitle(ResourceIds.StringRes.ws_note).setMessage(message).setPositiveButton(ResourceIds.StringRes.ok_string, 1, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startRestoreOrPickAccount(id, types);
                    }
                }).setNegativeButton(ResourceIds.StringRes.ws_cancel, 1, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dismissDialog(id);
                    }
                }).create();
                break;
            default:
                dialog = null;
        }
        return (Dialog)dialog;
    }
    
    /**
     * Launches the PIN activity for SMS or Contacts with the duplicate warning as its reason; any
     * other id, including a savedActionId of -1, does nothing. The result returns under request
     * code 11.
     */
    private void requestPinThenRestore(int actionId)
    {
        switch (actionId)
        {
            case 0:
            case 1:
                Log2.debug("RestoreMenuFragment", "Starting to Restore");
                DataTypes types = getDataType(actionId);
                String message = StringFormatter.format(getString(ResourceIds.StringRes.ws_restore_duplicate_prompt), new String[] { types.getTypeName(getActivity()) });
                Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.createIntent(getActivity());
                intent.putExtra(REASON_EXTRA, message);
                intent.putExtra(SUBMIT_EXTRA, getString(ResourceIds.StringRes.ws_btn_continue_free));
                startActivityForResult(intent, 11);
                break;
        }
    }
    
    /**
     * Maps a menu item id to its data type: 0 gives SMS, 1 gives Contacts and anything else null,
     * which callers use to skip rows and actions that have no restore.
     */
    private DataTypes getDataType(int id)
    {
        DataTypes dataType;
        switch (id)
        {
            case 0:
                dataType = DataTypes.SMS;
                break;
            case 1:
                dataType = DataTypes.CONTACTS;
                break;
            default:
                dataType = null;
                break;
        }
        return dataType;
    }
    
    private void startRestoreOrPickAccount(int id, DataTypes types)
    {
        // Contacts on newer platforms can belong to several accounts, so let the user pick one
        if ((id != 1) || (CommonPhoneUtils.getSdkVersion(getActivity()) <= 4))
        {
            // SMS, and Contacts on SDK 4 and below, restore with no account name or type.
            restoreManager.startRestore(types, null, null);
            return;
        }
        // Each account becomes one picker entry; the four arrays share indexes, and the ids 1..n
        // are what the picker returns as its result code.
        Intent intent = QuaveVexIntents.SHOW_POP_UP_MENU.createIntent(getActivity());
        intent.putExtra("header", getString(ResourceIds.StringRes.ws_contact2_select_account_title));
        Vector<ContactAccount> accounts = ContactAccountHelper.getContactAccounts(getActivity());
        accountIds = new int[accounts.size()];
        accountNames = new String[accounts.size()];
        accountTypes = new String[accounts.size()];
        String[] accountLabels = new String[accounts.size()];
        int i = 0;
        Iterator<ContactAccount> iterator = accounts.iterator();
        while (iterator.hasNext())
        {
            ContactAccount account = iterator.next();
            accountIds[i] = (i + 1);
            accountNames[i] = account.getName();
            accountTypes[i] = account.getType();
            // Google and Exchange account types get fixed labels. Other types starting with "com."
            // get the capitalised second segment plus a suffix ("com.example" gives "Example"
            // followed by the suffix). Any other type is shown as is.
            if (account.getType().equalsIgnoreCase("com.google")) {
                accountLabels[i] = getString(ResourceIds.StringRes.ws_contact2_google_account_type);
            } else if (account.getType().equalsIgnoreCase("com.android.exchange")) {
                accountLabels[i] = getString(ResourceIds.StringRes.ws_contact2_exchange_account_type);
            } else if (account.getType().startsWith("com.")) {
                accountLabels[i] = (getAccountLabel(account.getType()) + " " + getString(ResourceIds.StringRes.ws_contact2_suffix));
            } else {
                accountLabels[i] = account.getType();
            }
            i++;
        }
        intent.putExtra("ids", accountIds);
        intent.putExtra("main_text", accountNames);
        intent.putExtra("sub_text", accountLabels);
        intent.setClass(getActivity(), PopUpMenuActivity.class);
        // Request code 2 routes the choice to the account branch of onActivityResult.
        startActivityForResult(intent, 2);
    }
    
    /**
     * Goes by the number of menu items, not their ids: one or more items require READ_CONTACTS,
     * and READ_SMS is added only when SMS is supported and at least two items exist. Returns null
     * while the fragment has no activity.
     */
    @Override
    public String[] getRequiredPermissions()
    {
        if (getActivity() == null) {
            return null;
        }
        Set permissions = new HashSet();
        int[] ids = menu.getItemIds(getActivity());
        if (ids.length >= 1)
        {
            permissions.add("android.permission.READ_CONTACTS");
            if ((CommonPhoneUtils.isSmsSupported(getActivity())) && (ids.length >= 2)) {
                permissions.add("android.permission.READ_SMS");
            }
        }
        return (String[])permissions.toArray(new String[0]);
    }
    
    /**
     * Caches a row's child views so refreshRow and updateProgress can update them without new
     * lookups.
     */
    private class RowHolder
    {
        TextView label;
        ImageView icon;
        ImageView rightIcon;
        TextView subLabel;
        TextView premiumLabel;
        LinearLayout progressLayout;
        ProgressBar progressBar;
        ImageButton cancelButton;
    }
    
    /**
     * Turns a data type back into its menu item id (Contacts 1, every other type 0), which
     * refreshRow uses to fetch the item.
     */
    private int getTypeIndex(DataTypes types)
    {
        int i;
        switch (types)
        {
            case CONTACTS:
                i = 1;
                break;
            default:
                i = 0;
        }
        return i;
    }

    /**
     * Capitalises the second dot-separated segment of an account type, so "com.example.sync" gives
     * "Example" and "com.x" gives "X"; returns null when the split yields fewer than two parts.
     */
    private String getAccountLabel(String accountType)
    {
        String[] parts = accountType.split("\\.");
        String str = null;
        if (parts.length > 1)
        {
            str = parts[1];
            if (str.length() > 1) {
                str = str.substring(0, 1).toUpperCase() + str.substring(1);
            } else {
                str = str.toUpperCase();
            }
        }
        return str;
    }

    @Override
    public String getTitle()
    {
        return "Restore";
    }

    /**
     * Adds one row per menu id to content_list and sends its clicks to onClick; does nothing if
     * the layout lacks that container. It needs menu, menuIds and restoreManager, so it runs only
     * after onViewCreated has built them.
     */
    private void addMenuRows()
    {
        LinearLayout contentList = (LinearLayout)getView().findViewById(ResourceIds.IdRes.content_list);
        if (contentList == null) {
            return;
        }
        for (int i = 0; i < menuIds.length; i++)
        {
            View row = createRowView(i, contentList);
            row.setOnClickListener(this);
            contentList.addView(row);
        }
    }

    /**
     * Builds the row for a position in menuIds. A row with a data type registers its holder and is
     * drawn by refreshRow; any other row shows only a padded label.
     */
    public View createRowView(int position, ViewGroup parent)
    {
        Drawable background = null;
        ComponentMenuItem menuItem = menu.getItem(menuIds[position]);
        View row = ((LayoutInflater)getActivity().getSystemService("layout_inflater")).inflate(ResourceIds.LayoutRes.main_menu_list_row, parent, false);
        RowHolder holder = new RowHolder();
        holder.premiumLabel = ((TextView)row.findViewById(ResourceIds.IdRes.premium_label));
        holder.rightIcon = ((ImageView)row.findViewById(ResourceIds.IdRes.MenuRightIcon));
        holder.icon = ((ImageView)row.findViewById(ResourceIds.IdRes.icon));
        holder.label = ((TextView)row.findViewById(ResourceIds.IdRes.label));
        holder.subLabel = ((TextView)row.findViewById(ResourceIds.IdRes.subLabel));
        holder.progressLayout = ((LinearLayout)row.findViewById(ResourceIds.IdRes.ProgressLayout));
        holder.progressBar = ((ProgressBar)row.findViewById(ResourceIds.IdRes.MenuProgressBar));
        holder.cancelButton = ((ImageButton)row.findViewById(ResourceIds.IdRes.CancelButton));
        holder.rightIcon.setVisibility(View.GONE);
        // The cancel button is given the row's menu id further down, so its click maps back to the
        // data type whose restore should stop.
        holder.cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int i = v.getId();
                restoreManager.cancelRestore(getDataType(i));
            }
        });
        row.setTag(holder);
        DataTypes types = getDataType(menuItem.id);
        if (types != null)
        {
            holder.cancelButton.setId(menuIds[position]);
            rowHolders.put(types, holder);
            // refreshRow posts through runOnUiThread, which runs at once when already on the UI
            // thread, so the row is filled before the steps below.
            refreshRow(types);
        }
        else
        {
            holder.label.setText(menuItem.getLabel());
            holder.label.setPadding(holder.icon.getPaddingLeft(), 10, 0, 10);
            holder.rightIcon.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.subLabel.setVisibility(View.GONE);
            holder.progressLayout.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
        }
        // The row id is the menu id, which onClick reads to choose the action.
        row.setId(menuIds[position]);
        View entry = row.findViewById(ResourceIds.IdRes.entry);
        if (entry != null)
        {
            background = entry.getBackground();
            // The background drawable level is chosen by position: 3 for a lone row, 1 for the
            // first of several and 2 for the last; middle rows keep the default level.
            if (background != null) {
                if (position == 0)
                {
                    if (1 == menuIds.length) {
                        background.setLevel(3);
                    } else {
                        background.setLevel(1);
                    }
                }
                else if (position == -1+menuIds.length) {
                    background.setLevel(2);
                }
            }
        }
        if (ConfigManager.getInstance(getActivity()).getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED) == true)
        {
            ComponentRegistrar componentRegistrar = new ComponentRegistrar(getActivity());
            // The premium label is hidden for subscription types 3 and 4, for non-premium items
            // and when upsells are suppressed; otherwise it is shown.
            if ((componentRegistrar.getSubscriptionType() == 3) || (componentRegistrar.getSubscriptionType() == 4) || (!menuItem.isPremium(getActivity())) || (isPremiumLabelHidden())) {
                holder.premiumLabel.setVisibility(View.GONE);
            } else {
                if (componentRegistrar.getSubscriptionType() == 2)
                {
                    // Masking off alpha makes %06X print exactly six hex digits, so 0xFF808080
                    // becomes "#808080". This text replaces the status that refreshRow just wrote,
                    // until the row is next refreshed.
                    int color = getActivity().getResources().getColor(ResourceIds.ColorRes.subtext_disabled_feature) & 0xFFFFFF;
                    String html = String.format("<font color=\"#%06X\">%s</font>", new Object[] { Integer.valueOf(color), getActivity().getString(ResourceIds.StringRes.feature_expired_subtext) });
                    holder.subLabel.setText(Html.fromHtml(html));
                }
                holder.premiumLabel.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            holder.premiumLabel.setVisibility(View.GONE);
        }
        return row;
    }

    /**
     * Handles results from the PIN screen (11), the account picker (2) and the network warning
     * (15).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code -1 (Activity.RESULT_OK) ends handling here; the branches below act on other
        // codes, namely 999 from the PIN screen and a 1-based entry index from the picker.
        if (resultCode == -1) {
            return;
        }
        switch (requestCode)
        {
            case 0xB:
                if (resultCode == 999)
                {
                    // Uses the id stored when the row was tapped; an id with no data type starts
                    // nothing.
                    DataTypes types = getDataType(pendingActionId);
                    if (types != null) {
                        startRestoreOrPickAccount(pendingActionId, types);
                    }
                }
                break;
            case 2:
                if (resultCode != 0)
                {
                    // A resultCode of r reads accountIds[r-1], which holds r, so both lookups use
                    // index r-1; picking entry 1 reads accountNames[0].
                    String accountName = accountNames[(accountIds[(resultCode - 1)] - 1)];
                    String accountType = accountTypes[(accountIds[(resultCode - 1)] - 1)];
                    // When the localised phone-account label is picked, the helper's phone account
                    // name and type are used for the restore instead.
                    if (accountName.equalsIgnoreCase(getActivity().getString(ResourceIds.StringRes.ws_contact2_phone_account_name)))
                    {
                        accountName = ContactAccountHelper.phoneAccountName;
                        accountType = ContactAccountHelper.phoneAccountType;
                    }
                    if (Log2.isLoggable("RestoreMenuFragment", Log.DEBUG))
                    {
                        Log2.debug("RestoreMenuFragment", "Contact Account selected for restore. Name - " + accountName);
                        Log2.debug("RestoreMenuFragment", "Contact Account selected for restore. Type - " + accountType);
                    }
                    restoreManager.startRestore(DataTypes.CONTACTS, accountName, accountType);
                }
                break;
            case 0xF:
                if (Log2.isLoggable("RestoreMenuFragment", Log.DEBUG)) {
                    Log2.debug("RestoreMenuFragment", "saved action id is. " + savedActionId);
                }
                // Resumes the tap parked by onClick, then clears it; this case falls through to
                // default, which only breaks.
                requestPinThenRestore(savedActionId);
                savedActionId = -1;
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the Refresh entry handled in onOptionsItemSelected.
        menu.add(0, refreshMenuId, 0, ResourceIds.StringRes.refresh_string);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log2.debug("RestoreMenuFragment", "Easy Tracker Added for click event of Restore");
        TextView title = (TextView)view.findViewById(ResourceIds.IdRes.pageTitle);
        if (title != null) {
            title.setText(getString(ResourceIds.StringRes.ws_restore_fragment_title));
        }
        TextView content = (TextView)view.findViewById(ResourceIds.IdRes.pageSummary);
        if (content != null) {
            content.setText(getString(ResourceIds.StringRes.ws_restore_detail_page_content));
        }
        // Settings, menu and manager are all created here, before addMenuRows; SMS gets an item
        // only on devices that support it.
        configManager = ConfigManager.getInstance(getActivity());
        settings = AppConfigStore.getInstance(getActivity());
        String appname = settings.getApplicationName();
        getActivity().setTitle(appname);
        menu = new FeatureMenu(configManager);
        if (CommonPhoneUtils.isSmsSupported(getActivity())) {
            menu.addItem(new ComponentMenuItem(getActivity(), WSFeatureConfig.ERestore_Sms, 0, ResourceIds.DrawableRes.ws_sms, ResourceIds.DrawableRes.ws_sms_disabled, ResourceIds.StringRes.ws_menu_restore_sms, -1));
        }
        menu.addItem(new ComponentMenuItem(getActivity(), WSFeatureConfig.ERestore_Contacts, 1, ResourceIds.DrawableRes.ws_contacts, ResourceIds.DrawableRes.ws_contacts_disabled, ResourceIds.StringRes.ws_menu_restore_contacts, -1));
        menuIds = menu.getItemIds(getActivity());
        // This fragment is passed as the progress listener, so the manager's callbacks arrive in
        // refreshRow and updateProgress.
        restoreManager = RestoreManager.getInstance(getActivity(), this);
        restoreManager.initialize();
        setHasOptionsMenu(true);
        addMenuRows();
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Redraws a row from the manager's current state: icon, label and status text. The progress
     * bar, cancel button and progress layout are shown only while that type is restoring. The work
     * is posted to the UI thread so this can be called from any thread, and it stops quietly when
     * detached or when the type has no row.
     */
    @Override
    public void refreshRow(final DataTypes types)
    {
        if (types == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (rowHolders == null) {
                    return;
                }
                RestoreMenuFragment.RowHolder holder = rowHolders.get(types);
                if (holder == null) {
                    return;
                }
                int j = getTypeIndex(types);
                ComponentMenuItem menuItem = menu.getItem(j);
                holder.icon.setImageResource(menuItem.iconResId);
                holder.label.setText(menuItem.getLabel());
                holder.subLabel.setText(restoreManager.getStatusText(types));
                if (!restoreManager.isRestoring(types))
                {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.cancelButton.setVisibility(View.GONE);
                    holder.progressLayout.setVisibility(View.GONE);
                }
                else
                {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.cancelButton.setVisibility(View.VISIBLE);
                    holder.progressLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sets the row's bar to progress out of max and refreshes its status text on the UI thread,
     * with the same guards as refreshRow.
     */
    @Override
    public void updateProgress(final DataTypes types, final int progress, final int max)
    {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (RestoreMenuFragment.this.rowHolders == null) {
                    return;
                }
                RestoreMenuFragment.RowHolder holder = RestoreMenuFragment.this.rowHolders.get(types);
                if (holder == null) {
                    return;
                }
                holder.progressBar.setMax(max);
                holder.progressBar.setProgress(progress);
                holder.subLabel.setText(RestoreMenuFragment.this.restoreManager.getStatusText(types));
            }
        });
    }

    @Override
    public void onCountUpdated(int first, int second, int third){
    	
    }

    /**
     * Refresh asks the manager to recompute each restore row's status and then redraws that row;
     * any other item returns false after the base handler runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            case refreshMenuId:
                handled = true;
                int ids[] = menuIds;
                int j = ids.length;
                for (int k = 0; k < j; k++)
                {
                    int i = ids[k];
                    DataTypes types = getDataType(i);
                    if (types != null)
                    {
                        restoreManager.refreshStatus(types);
                        refreshRow(types);
                    }
                }
                break;
        }
        return handled;
    }

    /**
     * Reached through showDialog(id) in onClick, where the id is the tapped row's menu id.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        return createConfirmDialog(id);
    }

    /**
     * Maps a menu id to its data type; an id without one reaches refreshRow as null and is
     * ignored.
     */
    @Override
    public void refreshRowForItem(int itemId)
    {
        refreshRow(getDataType(itemId));
    }

    /** The premium label is an upsell: it goes with the upsell when the build suppresses that. */
    private boolean isPremiumLabelHidden()
    {
        return ConfigManager.getInstance(getActivity()).isUpsellSuppressed();
    }

    /**
     * Shows the unavailable-feature info as a long toast.
     */
    private void showFeatureUnavailable(String info)
    {
        android.widget.Toast.makeText(getActivity(), info, android.widget.Toast.LENGTH_LONG).show();
    }
}
