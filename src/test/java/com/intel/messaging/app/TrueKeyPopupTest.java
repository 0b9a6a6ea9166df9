package com.intel.messaging.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrueKeyPopupTest {
    @Test
    public void popupListsTheMostUsedAppsAndSitesFirstAndItsButtonOpensTheStoreLink() {
        Application app = RuntimeEnvironment.getApplication();
        StateManager.getInstance(app).setStringPref("MessagesJson", "{\"MESSAGE_PROMOTE_TRUE_KEY_ON_HOME_SCREEN\":{"
                + "\"TK_SUPPORTED_APPS_LAUNCHED\":[\"com.example.mail\",\"com.example.bank\",\"com.example.bank\"],"
                + "\"TK_SUPPORTED_URLS_NAVIGATED\":[\"shop.example\"]}}");
        HashMap<String, Integer> actions = new HashMap<>();
        actions.put("KEY_SLIDER_POSITIVE_BUTTON", 1);
        Intent intent = new Intent().setClassName(app, TrueKeyPopupWindow.class.getName()).putExtra("KEY_ACTION_MAP", actions);
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        TrueKeyPopupWindow screen = Robolectric.buildActivity(TrueKeyPopupWindow.class, intent).setup().get();

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup rows = (ViewGroup) popup.getContentView().findViewById(R.id.apps);
        assertEquals(3, rows.getChildCount());
        assertEquals("com.example.bank", ((TextView) rows.getChildAt(0).findViewById(R.id.appname)).getText().toString());

        popup.getContentView().findViewById(R.id.truekey_btn).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().contains("pid=MMS_PROMO"));
        assertTrue(screen.isFinishing());
    }
}
