/*
 * Shows the black or white list of numbers as a list backed by a model built from the service that
 * each subclass returns, and lets the user add, edit, delete and import numbers. The base fragment
 * creates the model, and the nested adapter reads the model's items to build each row. Taps on a
 * row or a row's context menu open the item editor or delete through the model. The add button
 * opens the same context menu in an "add number" mode set by a flag that the next menu creation
 * reads and resets. Import and delete-all actions open other fragments in the sub pane, passing
 * the service and an optional subtitle.
 */
package com.zenrivio.csf.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csf.app.BWItemEditor;
import com.zenrivio.csf.app.BWListModel;
import com.zenrivio.csf.app.ListModel;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.utils.number.NumberFormatter;
import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.font.view.FontTypefaceSpan;
import com.zenrivio.fragment.FragmentActivityEx;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.resources.ResourceIds.DrawableRes;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.StringRes;
import com.zenrivio.utils.phone.calllog.CallLogReader;
import com.zenrivio.utils.phone.contacts.ContactsReader;
import com.zenrivio.utils.phone.contacts.ContactsReaderFactory;
import com.zenrivio.wsstorage.StateManager;

/**
 * This class is used to show white list or black list.
 */
public abstract class AbsBWListFragment extends AbsListModelFragment<BWItem> implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final static String TAG = "AbsBWListFragment";

    /**
     * Option and context menu ids share one numbering so that onContextItemSelected and
     * onOptionsItemSelected can tell items apart by id alone.
     */
    final private static int MENU_ID_NEW_ITEM = 1;
    final private static int MENU_ID_DELETE_ALL = 2;
    private final static int MENU_ID_IMPORT_FROM_CONTACTS = 3;
    private final static int MENU_ID_IMPORT_FROM_CALL_LOG = 4;
    private final static int MENU_ID_IMPORT_FROM_SMS_INBOX = 5;
    final private static int MENU_ID_EDIT_ITEM = 6;
    final private static int MENU_ID_DELETE_ITEM = 7;

    /**
     * Queried only for its row count, to decide whether the SMS import entry is enabled.
     */
    private static final Uri smsInboxUri = Uri.parse("content://sms/inbox");

    final private static int CONTEXT1 = 1;

    /**
     * Set to CONTEXT1 by showAddNumberMenu and set back to 0 at the end of every
     * onCreateContextMenu, so only the one menu opened from the add button gets the add-number
     * entries; a long press on a row always gets the per-item menu.
     */
    private int contextMode = 0; // 0 - normal; 1 - context menu when clicking plus

    /**
     * Sub-class override this to return the service to perform block and white
     * lists.
     * 
     * @return The block and white lists provider.
     */
    protected abstract FirewallFrame.Service getService();


    /**
     * Delete-all is enabled only when the model is ready, not busy and the adapter has at least
     * one row; while the model is not ready it stays disabled.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // modify the menu if necessary
        boolean inBusy = model.isBusy();
        MenuItem menuItem = menu.findItem(MENU_ID_DELETE_ALL);
        if ( null != menuItem ) {
            if ( model.isReady() ) {
                menuItem.setEnabled( !inBusy && (0 != getListAdapter().getCount()) );
            }else {
                menuItem.setEnabled( false );
            }
        }    

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The large order value places delete-all after items with lower order.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add( 0, MENU_ID_DELETE_ALL, 1000, StringRes.csf_menu_delete_items ).setIcon( DrawableRes.ic_clear);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The model is bound to the subclass's service and its model id, which is what lets a
     * deposited model be matched on restore.
     */
    @Override
    protected ListModel<BWItem> createModel() {
        return new BWListModel(getActivity(), getService(), getModelId());
    }

    /**
     * Wires row taps, long presses and the optional add button to this fragment after the base
     * class has set the adapter and model.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        listView.setOnItemClickListener(this);

        // Registering the list view is what lets showAddNumberMenu open a context menu on it.
        registerForContextMenu(listView);
        setHasOptionsMenu(true);

        // The layout may lack this button, so the lookup is null-checked.
        View addNumberButton = view.findViewById(IdRes.csf_add_number);
        if ( addNumberButton != null ){
            addNumberButton.setOnClickListener(this);
        }
    }


    /**
     * Delete-all does not delete here; it opens a separate fragment that is given the service, and
     * the fragment's subtitle when arguments exist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // check the ID and perform corresponding action.
        switch ( item.getItemId() ) {
        case MENU_ID_DELETE_ALL:
            int paneId = IdRes.subPane;
            Bundle args = new Bundle();

            args.putSerializable("provider", getService());
            if ( null != getArguments() ) {
                args.putString("subTitle", getArguments().getString("subTitle"));
            }

            // A null back stack name is passed; the tag identifies the added fragment.
            startFragment2( "com.zenrivio.csf.app.BWDeleteFragment", paneId, null, "csf_menu_deletemulti", args );

            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Row adapter for both lists; subclasses give the row layout and bind each row, usually by
     * calling bindItemView.
     */
    protected abstract class BWListAdapter extends ModelAdapter<BWItem> {

        private final LayoutInflater inflater;

        public BWListAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        protected abstract int getItemLayoutId();
        protected abstract void bindItem(int position, View view);

        /**
         * Bit 0 or bit 1 of the mask shows the phone icon, and bit 2 shows the SMS icon, e.g. mask
         * 5 shows both on API levels below 19 but only the phone icon from 19 up, where the SMS
         * icon is always hidden.
         */
        protected void updateIcons(View itemView, int mask){
            ImageView iconPhone = (ImageView) itemView
                    .findViewById(IdRes.csf_bw_item_phone);
            ImageView iconSms = (ImageView) itemView
                    .findViewById(IdRes.csf_bw_item_msg);
            if ((mask & 3) != 0) {
                iconPhone.setVisibility(View.VISIBLE);
            } else {
                iconPhone.setVisibility(View.GONE);
            }
            if(Build.VERSION.SDK_INT < 19) {
                if ((mask & 4) != 0) {
                    iconSms.setVisibility(View.VISIBLE);
                } else {
                    iconSms.setVisibility(View.GONE);
                }
            } else {
                iconSms.setVisibility(View.GONE);
            }
        }

        /**
         * The button is made unfocusable so the row itself still receives item clicks; the delete
         * is ignored while the model is not ready.
         */
        protected void setDeleteButton(View itemView, int id, final BWItem item){
            ImageButton deleteButton = (ImageButton) itemView
                    .findViewById(id);
            if (deleteButton != null) {
                deleteButton.setFocusable(false);
                deleteButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if ( model.isReady() ) {
                            model.deleteItem(item);
                        }
                    }

                });
            }
        }

        protected void setTextOfView(View itemView, int id, CharSequence text){
            TextView number = (TextView) itemView
                    .findViewById(id);
            if ( number != null ) {
                number.setText(text);
            }
        }

        /**
         * Fills the formatted number, the name or a fallback note when the name is null or empty,
         * the delete button and the icons for one row.
         */
        protected void bindItemView(View convertView, BWItem item){


            setTextOfView(convertView,IdRes.csf_number,
                    NumberFormatter.format(item.mNumber));

            String note;
            if(item.mName == null || item.mName.length() == 0)
                note = getString(StringRes.csf_bwlist_note_missed);

            else
                note = item.mName;
            setTextOfView(convertView,IdRes.csf_note, note);

            setDeleteButton(convertView,IdRes.csf_delete_item,item);

            updateIcons(convertView,item.mMask);
        }

        /**
         * Returns the item's own id rather than its position, so ids stay tied to items as the
         * list changes.
         */
        @Override
        public long getItemId(int position) {
            return ((BWItem) items[position]).id;
        }

        /**
         * Rows are inflated only when no recycled view is given; the background level is set on
         * every call because recycled views keep the level of their earlier position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(getItemLayoutId(), parent, false);
            }

            Drawable bg = convertView.getBackground();
            // Levels by position: first row gets 1 when there are several rows and 3 when it is
            // the only row, last row 2, middle rows 0; e.g. with 3 items the levels are 1, 0, 2.
            if (position == 0) {
                bg.setLevel((items.length > 1) ? 1 : 3);
            } else if (position == (items.length - 1)) {
                bg.setLevel(2);
            } else {
                bg.setLevel(0);
            }

            bindItem(position, convertView);
            return convertView;
        }    
    }
    
    /**
     * Adds the named fragment to the given pane and returns true, or returns false when the class
     * name is null, the fragment is detached, or any step throws, in which case the exception is
     * only logged.
     */
    protected boolean startFragment2(String fragClass, int paneId, String backStackName, String tag, Bundle args) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "startFragment : " + fragClass + " :" + paneId + " :" + backStackName);
        }
        if ( fragClass != null ) {
            try {
                FragmentActivity activity = getActivity();
                if ( null == activity ) {
                    return false;
                }
                
                // The host activity must be a FragmentActivityEx; any other type throws here and
                // ends in the catch, so false is returned.
                FragmentManagerEx mgr = ((FragmentActivityEx) activity).getFragmentManagerEx();

                addFragment(mgr, fragClass, paneId, backStackName, args, tag);
                // Runs the transaction at once so the fragment is in place before this method
                // returns.
                mgr.executePendingTransactions();
                return true;
            }catch(Exception e){
                if(Log2.isLoggable(TAG, Log.DEBUG))
                    Log2.debug(TAG, "startFragment(" + fragClass + ")", e);
            }
        }
        return false;
    }
    
    /**
     * The flag must be set before openContextMenu, because onCreateContextMenu reads it while
     * building the menu.
     */
    public void showAddNumberMenu(){
        contextMode = CONTEXT1;
        Activity activity = getActivity();
        ListView lv = getListView();
        if ( activity != null && lv != null ) {
            activity.openContextMenu(lv);
        }
    }
    

    /**
     * Returns true for every id handled here and leaves other ids to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Bundle args = null;
        switch ( item.getItemId() ) {
        case MENU_ID_NEW_ITEM:
            BWItemEditor.addItem(getActivity(), getService(), "", "");
            break;

            
        // The three import cases build the same arguments (the service and the subtitle when
        // arguments exist) and differ only in the fragment class and tag they open.
        case MENU_ID_IMPORT_FROM_CALL_LOG:
            int paneId = IdRes.subPane;
            args = new Bundle();

            args.putSerializable("provider", getService());
            if ( null != getArguments() ) {
                args.putString("subTitle", getArguments().getString("subTitle"));
            }

            startFragment2( "com.zenrivio.csf.app.BWImportCallFragment", paneId, null, "csf_menu_importcall", args );

            break;
            
        case MENU_ID_IMPORT_FROM_CONTACTS:
            paneId = IdRes.subPane;
            args = new Bundle();

            args.putSerializable("provider", getService());
            if ( null != getArguments() ) {
                args.putString("subTitle", getArguments().getString("subTitle"));
            }

            startFragment2( "com.zenrivio.csf.app.BWImportContactsFragment", paneId, null, "csf_menu_importcontacts", args );
            break;
            
        case MENU_ID_IMPORT_FROM_SMS_INBOX:
            paneId = IdRes.subPane;
            args = new Bundle();

            args.putSerializable("provider", getService());
            if ( null != getArguments() ) {
                args.putString("subTitle", getArguments().getString("subTitle"));
            }

            startFragment2( "com.zenrivio.csf.app.BWImportSmsFragment", paneId, null, "csf_menu_importsms", args );
            break;
            
        // Edit and delete come from the per-item menu, so the menu info carries the adapter
        // position of the long-pressed row.
        case MENU_ID_EDIT_ITEM:
            BWItem setting = (BWItem) getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
            BWItemEditor.editItem( getActivity(), getService(), setting, model.isBusy() );
            break;

        case MENU_ID_DELETE_ITEM:
            setting = (BWItem) getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
            model.deleteItem(setting);
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Enables each add-number entry that is in the menu: manual add only when the model is not
     * busy, and each import only when the model is not busy and its source has entries.
     */
    protected void updateMenuItems(Menu menu){
        Log2.debug(TAG, "setMenuItemEnabled() ++++++" );
        FragmentActivity activity = getActivity();
        if ( activity != null ) {
            boolean mInbusy =  model.isBusy();

            MenuItem menuWhite = menu.findItem(MENU_ID_NEW_ITEM);
            if ( null != menuWhite ) {
                menuWhite.setEnabled(!mInbusy);
                if(Log2.isLoggable(TAG, Log.DEBUG))
                    Log2.debug(TAG, "MENU_ID_NEW_ITEM : " + menuWhite.isEnabled());
            }

            MenuItem importFromContacts = menu.findItem(MENU_ID_IMPORT_FROM_CONTACTS);
            if(null != importFromContacts){
                // Each call builds a fresh reader, so the contact and call log sources are checked
                // every time the menu opens.
                ContactsReader importer = ContactsReaderFactory.create(activity);
                importFromContacts.setEnabled(!mInbusy && !importer.isEmpty());
                if(Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "MENU_ID_IMPORT_FROM_CONTACTS : " + importFromContacts.isEnabled());
                }
            }

            MenuItem importFromCallLog = menu.findItem(MENU_ID_IMPORT_FROM_CALL_LOG);
            if(null != importFromCallLog){
                CallLogReader importer = new CallLogReader(activity);
                importFromCallLog.setEnabled(!mInbusy && !importer.isEmpty());
                if(Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "MENU_ID_IMPORT_FROM_CALL_LOG : " + importFromCallLog.isEnabled());
                }
            }

            MenuItem importFromSmsInbox = menu.findItem(MENU_ID_IMPORT_FROM_SMS_INBOX);
            if(null != importFromSmsInbox){
                boolean enableIt;
                enableIt = !mInbusy;

                // The SMS inbox is queried only when the model is not busy, avoiding the query
                // when the entry would be disabled anyway.
                if(enableIt){
                    enableIt = !isSmsInboxEmpty();
                }
                importFromSmsInbox.setEnabled(enableIt);
                if(Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "MENU_ID_IMPORT_FROM_SMS_INBOX : " + importFromSmsInbox.isEnabled());
                }
            }
            Log2.debug(TAG, "setMenuItemEnabled() ------" );
        }

    }

    /**
     * Returns true when there is no activity, when the query throws or returns null, or when the
     * inbox has no rows; it returns false only for a cursor with at least one row.
     */
    private boolean isSmsInboxEmpty(){
        boolean result = true;
        Cursor cursor = null;
        try{
            Activity activity = getActivity();
            if(activity == null)
                return result;

        Context context = activity.getApplicationContext();
        cursor = context.getContentResolver().query(smsInboxUri, new String[]{BaseColumns._ID}, null, null, null);
        if(cursor != null)
            result = cursor.getCount() <= 0;
        }catch(Exception e){
            Log2.warn(TAG, "exception happenned when read SMS", e);
        }finally{
            // The cursor is closed in finally so it is released even after a failed count.
            if(cursor != null){
                cursor.close();
                cursor = null;
            }
        }

        return result;
    }

    /**
     * The add button does nothing while a wipe is in progress.
     */
    @Override
    public void onClick(View v) {
        if ( IdRes.csf_add_number == v.getId() ) { 
            if(!StateManager.getInstance(getActivity().getApplicationContext()).isWipeInProgress()) {
                showAddNumberMenu();
            }
        }
    }



    /**
     * Builds either the add-number menu or, when the model is not busy, the edit and delete menu
     * for the pressed row; while busy the per-item menu gets no entries of its own.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        Typeface typeface = TypefaceCache.getTypeface(getContext(), Typeface.NORMAL);
        // The add-number menu is built from these entries and then has its entries enabled by
        // updateMenuItems.
        if ( contextMode == CONTEXT1 ) {
            SpannableStringBuilder builder = new SpannableStringBuilder( getContext().getResources().getString( StringRes.csf_btn_add_number) );
            builder.setSpan(new FontTypefaceSpan("Telefonica-Regular.ttf", typeface), 0, builder.length(), 18 );

            menu.setHeaderTitle( builder );
            menu.add( 0, MENU_ID_IMPORT_FROM_CONTACTS, 2000,
                    StringRes.csf_menu_import_from_contacts );
            menu.add( 0, MENU_ID_IMPORT_FROM_CALL_LOG, 3000,
                    StringRes.csf_menu_import_from_call_log );
            menu.add( 0, MENU_ID_IMPORT_FROM_SMS_INBOX, 4000,
                    StringRes.csf_menu_import_from_sms_inbox );
            menu.add( 0, MENU_ID_NEW_ITEM, 7000,
                    StringRes.csf_menu_add_new_number );

            updateMenuItems(menu);
        }else {
            if ( !model.isBusy() ) {
                BWItem setting = (BWItem) getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);

                SpannableStringBuilder builder = new SpannableStringBuilder( setting.mNumber );
                builder.setSpan(new FontTypefaceSpan("Telefonica-Regular.ttf", typeface), 0, builder.length(), 18 );
                menu.setHeaderTitle( builder );
                menu.add( 0, MENU_ID_EDIT_ITEM, 5000,
                        StringRes.csf_menu_edit_item );
                menu.add( 0, MENU_ID_DELETE_ITEM, 6000,
                        StringRes.csf_menu_delete_item );
            }
        }

        // Reset before the menu is shown so that only this one menu used the add-number mode.
        contextMode = 0;

        // change all the items font
        int total = menu.size();
        // Every entry, including those added by the superclass, is retitled with the same typeface
        // span as the header.
        for ( int i = 0; i < total; i++ ) {
            MenuItem item = menu.getItem(i);
            SpannableStringBuilder builder = new SpannableStringBuilder( item.getTitle() );
            builder.setSpan(new FontTypefaceSpan("Telefonica-Regular.ttf", typeface), 0, builder.length(), 18 );
            item.setTitle(builder);
        }

    }

    /**
     * A tap opens the editor for the tapped item; the model's busy state is passed along so the
     * editor can take it into account.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
            long arg3) {
        BWItem setting = (BWItem) getListAdapter().getItem(arg2);
        BWItemEditor.editItem( getActivity(), getService(), setting, model.isBusy() );
    }

    /**
     * Returns true as soon as one character is a digit 0 to 9 or '*', e.g. "ab*" gives true, while
     * "a-b", "" and null give false.
     */
    public static boolean containsDigitOrStar(String filter){
        if(filter != null){
            int length = filter.length();
            for(int i = 0;i < length;++i)
                if((filter.charAt(i) >= '0' && filter.charAt(i) <= '9') || filter.charAt(i) == '*')
                    return true;
        }
        return false;
    }


}
