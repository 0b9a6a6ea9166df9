package com.zenrivio.csf.fragments;

import static com.zenrivio.android.mmssuite.SAScreensTest.findText;
import static com.zenrivio.android.mmssuite.SAScreensTest.tapPreference;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.app.MainActivity;
import com.zenrivio.app.SettingsActivity;
import com.zenrivio.csf.app.FilterListActivity;
import com.zenrivio.fragment.FragmentActivityEx;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.resources.R;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BlackListScreenTest {

    /** From the main screen's filter entry to the settings pane, then the list row with this title. */
    private static AbsListModelFragment<?> openList(Application app, int title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent("mcafee.intent.action.main")).setup().get();
        ShadowLooper.idleMainLooper();
        View entry = findText(main.getWindow().getDecorView(), app.getString(R.string.csf_filter_rules_title_with_no_sms));
        while (!entry.hasOnClickListeners()) {
            entry = (View) entry.getParent();
        }
        entry.performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        tapPreference(settings.getWindow().getDecorView(), app.getString(title));
        FragmentActivityEx lists = Robolectric.buildActivity(FilterListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return (AbsListModelFragment<?>) lists.getSupportFragmentManager().findFragmentById(IdRes.subPane);
    }

    /** Fills the editor dialog's text fields and presses OK. */
    private static void edit(String... texts) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup fields = (ViewGroup) findEdit(dialog.getWindow().getDecorView()).getParent();
        for (int i = 0; i < texts.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(texts[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void filterListsAreEditedFromTheMainScreensEntry() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        ConfigManager.getInstance(app).updateSubscription(ConfigManager.LICENSE_PAID, 30, 0, System.currentTimeMillis(), true);
        new ComponentRegistrar(app).notifyLicenseChanged();
        AbsBWListFragment fragment = (AbsBWListFragment) openList(app, R.string.csf_black_list);
        ListView list = fragment.getListView();
        assertEquals(0, list.getAdapter().getCount());

        // "Enter a number" of the add-number menu opens the editor; OK adds the number.
        fragment.onContextItemSelected(new RoboMenuItem(1));
        edit("5550001111", "spam");
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("spam", ((TextView) row.findViewById(IdRes.csf_note)).getText().toString());

        // "Delete all" opens the delete screen with every number checked; its button deletes them.
        fragment.onOptionsItemSelected(new RoboMenuItem(2));
        fragment.getFragmentManager().findFragmentByTag("csf_menu_deletemulti").getView()
                .findViewById(IdRes.csf_delete_selected).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());

        // The white list takes a number of the call log: "From call log" lists it, checked it is added.
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor calls = new MatrixCursor(projection);
                calls.addRow(new Object[]{"5550002222", "Bob"});
                return calls;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        fragment = (AbsBWListFragment) openList(app, R.string.csf_white_list);
        fragment.onContextItemSelected(new RoboMenuItem(4));
        View importer = fragment.getFragmentManager().findFragmentByTag("csf_menu_importcall").getView();
        ((ListView) importer.findViewById(android.R.id.list)).setItemChecked(0, true);
        importer.findViewById(IdRes.csf_import_selected).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("5550002222", ((com.zenrivio.csf.frame.BWItem) fragment.getListAdapter().getItem(0)).mNumber);

        // The keyword list's add button opens the editor.
        AbsListModelFragment<?> keywords = openList(app, R.string.csf_keyword_list);
        keywords.getView().findViewById(IdRes.csf_add_number).performClick();
        edit("lottery");
        assertEquals(1, keywords.getListAdapter().getCount());
    }

    @Test
    public void theBlackListKeepsFollowingTheListAfterTheScreenIsRecreated() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        ConfigManager.getInstance(app).updateSubscription(ConfigManager.LICENSE_PAID, 30, 0, System.currentTimeMillis(), true);
        new ComponentRegistrar(app).notifyLicenseChanged();
        Intent open = new Intent(openList(app, R.string.csf_black_list).getActivity().getIntent());
        ActivityController<FilterListActivity> screen = Robolectric.buildActivity(FilterListActivity.class, open).setup();
        ShadowLooper.idleMainLooper();

        // A turned screen restores the list with its model; a number added then shows in it.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        AbsBWListFragment fragment = (AbsBWListFragment) screen.get().getSupportFragmentManager().findFragmentById(IdRes.subPane);
        fragment.onContextItemSelected(new RoboMenuItem(1));
        edit("5550003333", "");
        assertEquals(1, fragment.getListView().getAdapter().getCount());
        fragment.onOptionsItemSelected(new RoboMenuItem(2));
        fragment.getFragmentManager().findFragmentByTag("csf_menu_deletemulti").getView()
                .findViewById(IdRes.csf_delete_selected).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText edit = findEdit(((ViewGroup) view).getChildAt(i));
                if (edit != null) {
                    return edit;
                }
            }
        }
        return null;
    }
}
