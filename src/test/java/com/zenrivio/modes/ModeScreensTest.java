package com.zenrivio.modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.core.SystemEventsTest;
import com.zenrivio.app.MainActivity;
import com.zenrivio.applock.AppLockScreenTest;
import com.zenrivio.floatingwindow.HomeScreenDeciderTest;
import com.zenrivio.modes.apps.ModeCredentials;
import com.zenrivio.modes.apps.ProfileRepository;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModeScreensTest {
    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theModesEntryRenamesAndEditsAModeAndLaunchesIt() throws Exception {
        Application app = SystemEventsTest.activatePaid();
        StateManager.getInstance(app).setBooleanPref("user_registered", true);
        HomeScreenDeciderTest.launcherAndAccessibility(app);
        ModesTest.installApp(app, "com.example.mail", "Mail");
        ModesTest.installApp(app, "com.example.game", "Game");

        // The privacy pane's modes entry, after the PIN: the main mode and the three modes.
        MainActivity main = AppLockScreenTest.openEntry(R.id.profileEntry);
        assertNotNull(AppLockScreenTest.pane(main, AppProfileFragment.class));
        assertTrue(main.findViewById(R.id.mode_entry_kids).isShown());

        // The edit arrow of Kids: the mode is renamed, Mail is picked and saved.
        main.findViewById(R.id.mode_entry_kids).findViewById(R.id.next).performClick();
        EditModeFragment edit = AppLockScreenTest.pane(main, EditModeFragment.class);
        edit.getView().findViewById(R.id.txtView_change_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View rename = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("rename_mode")).getView();
        ((EditText) rename.findViewById(R.id.modeEditText)).setText("School");
        rename.findViewById(R.id.btn_save).performClick();
        assertEquals("School", ((TextView) edit.getView().findViewById(R.id.pageTitle)).getText().toString());
        ListView list = edit.getView().findViewById(R.id.applist);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        int mail = 0;
        while (!"com.example.mail".equals(((AppInfo) list.getAdapter().getItem(mail)).getPackageName())) {
            mail++;
        }
        list.performItemClick(list.getAdapter().getView(mail, null, list), mail, mail);
        edit.getView().findViewById(R.id.btn_save).performClick();
        idleUntil(() -> !ProfileRepository.hasNoPackages(app, "Kids"));
        assertEquals("[com.example.mail]", ProfileRepository.getPackageNames(app, "Kids").toString());

        // Back on the selector, Kids is chosen and activated: the mode launcher starts in it.
        idleUntil(() -> AppLockScreenTest.pane(main, EditModeFragment.class) == null);
        main.findViewById(R.id.mode_entry_kids).findViewById(R.id.radioButton1).performClick();
        main.findViewById(R.id.btn_activate).performClick();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("School", home.getStringExtra("EXTRA_MODE_TITLE"));
        assertEquals("School", ModeCredentials.getCurrentMode(app));
        assertTrue(main.isFinishing());
        assertFalse(ModeCredentials.shouldPromptFor("com.example.mail", app));
    }
}
