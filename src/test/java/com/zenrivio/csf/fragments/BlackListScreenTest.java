package com.zenrivio.csf.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.fragment.FragmentActivityEx;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BlackListScreenTest {

    @Test
    public void blackListScreenAddsShowsAndDeletesAllNumbers() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        FragmentActivityEx activity = Robolectric.setupActivity(FragmentActivityEx.class);
        BlackListFragment fragment = new BlackListFragment();
        activity.setContentView(LayoutRes.assistant_csf_screen);
        activity.getSupportFragmentManager().beginTransaction().add(IdRes.subPane, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = fragment.getListView();
        assertEquals(0, list.getAdapter().getCount());

        // "Enter a number" of the add-number menu opens the editor; OK adds the number.
        fragment.onContextItemSelected(new RoboMenuItem(1));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup fields = (ViewGroup) findEdit(dialog.getWindow().getDecorView()).getParent();
        ((EditText) fields.getChildAt(0)).setText("5550001111");
        ((EditText) fields.getChildAt(1)).setText("spam");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("spam", ((TextView) row.findViewById(IdRes.csf_note)).getText().toString());

        // "Delete all" opens the delete screen with every number checked; its button deletes them.
        fragment.onOptionsItemSelected(new RoboMenuItem(2));
        activity.getSupportFragmentManager().findFragmentByTag("csf_menu_deletemulti").getView()
                .findViewById(IdRes.csf_delete_selected).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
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
