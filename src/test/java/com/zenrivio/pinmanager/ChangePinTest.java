package com.zenrivio.pinmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.resources.R;
import com.zenrivio.utils.LimitPINAttemptsUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The PIN screen: a wrong PIN is refused; a forgotten PIN gets a temporary PIN by SMS, which leads to a new PIN. */
@RunWith(RobolectricTestRunner.class)
public class ChangePinTest {

    private static void enter(PinPanel panel, String pin) {
        panel.onText(pin);
        panel.onRelease(Keyboard.KEYCODE_DONE);
    }

    @Test
    public void tooManyWrongPinsLockPinEntry() {
        Application app = RuntimeEnvironment.getApplication();
        StateManager.getInstance(app).setUserPinAndNotify("246810");
        Intent ask = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntent(app);
        MainMenuPinActivity screen = Robolectric.buildActivity(MainMenuPinActivity.class, ask).setup().get();
        PinPanel panel = screen.findViewById(R.id.pin_panel);
        try {
            for (int i = ConfigManager.getInstance(app).getMaxPinAttempts(); i > 0; i--) {
                assertTrue(panel.isEnabled());
                enter(panel, "111111");
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(panel.isEnabled());
            enter(panel, "246810");
            assertFalse(screen.isFinishing());
        } finally {
            LimitPINAttemptsUtils.getInstance(app).reset();
        }
    }

    @Test
    public void forgottenPinIsChangedThroughATemporaryPinTextedToABuddy() {
        Application app = RuntimeEnvironment.getApplication();
        StateManager.getInstance(app).setUserPinAndNotify("246810");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("310260000000001");
        AppConfigStore.getInstance(app).addBlockListEntry("+15550002", "Ann", true);
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");

        Intent ask = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntent(app);
        ask.setComponent(ask.resolveActivity(app.getPackageManager()));
        ActivityController<MainMenuPinActivity> controller = Robolectric.buildActivity(MainMenuPinActivity.class, ask).setup();
        MainMenuPinActivity screen = controller.get();
        PinPanel panel = screen.findViewById(R.id.pin_panel);

        enter(panel, "111111");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.msgBanner).getVisibility());
        assertTrue(!screen.isFinishing());

        screen.findViewById(R.id.btn_forgot_pin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog forgot = (AlertDialog) ShadowDialog.getLatestDialog();
        forgot.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SmsManager sms = SmsManager.getDefault();
        assertEquals("+15550002", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        Matcher temp = Pattern.compile("PIN is (\\d{6})").matcher(shadowOf(sms).getLastSentTextMessageParams().getText());
        assertTrue(temp.find());

        enter(panel, temp.group(1));
        Intent change = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN.toString(), change.getAction());
        assertEquals(CreatePinActivity.class.getName(),
                change.resolveActivity(app.getPackageManager()).getClassName());
        // Android tells the PIN screen the user leaves it, as the new PIN screen comes in front.
        controller.userLeaving();
        assertFalse(screen.isFinishing());

        shadowOf(screen).receiveResult(change, 3, null);
        assertTrue(screen.isFinishing());
        assertEquals(999, shadowOf(screen).getResultCode());
    }
}
