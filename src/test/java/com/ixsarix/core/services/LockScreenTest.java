package com.ixsarix.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixsarix.activities.SecurityQuestionActivity;
import com.ixsarix.core.SystemEventsTest;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The lock screen: a lock command shows it with its message; a wrong PIN is refused, the right one unlocks. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private Application app;

    @Before
    public void activate() {
        app = SystemEventsTest.activatePaid();
    }

    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private View lockView() {
        for (View window : windows()) {
            if (window.findViewById(R.id.EditTextPIN) != null) {
                return window;
            }
        }
        return null;
    }

    private void enterPin(View lock, String pin) {
        ((TextView) lock.findViewById(R.id.EditTextPIN)).setText(pin);
        lock.findViewById(R.id.ButtonSubmit).setEnabled(true);
        lock.findViewById(R.id.ButtonSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Locks through the lock command and runs the lock service it starts; returns the lock screen. */
    private View lock() {
        Command lock = CommandManager.getInstance(app).createCommand("lk");
        lock.setKeyValue("m", "Please call 555 0100");
        lock.execute();
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start.getComponent() == null || !start.getComponent().getClassName().equals(LockPhoneService.class.getName()));
        Robolectric.buildService(LockPhoneService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return lockView();
    }

    @Test
    public void theLockScreenShowsTheMessageRefusesAWrongPinAndUnlocksWithTheRightOne() {
        View screen = lock();
        assertNotNull(screen);
        assertEquals("Please call 555 0100", ((TextView) screen.findViewById(R.id.lock_msg)).getText().toString());

        enterPin(screen, "111111");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.msgBanner).getVisibility());
        assertTrue(AppConfigStore.getInstance(app).isDeviceLocked());

        enterPin(screen, "123456");
        assertFalse(AppConfigStore.getInstance(app).isDeviceLocked());
    }

    @Test
    public void wrongPinsTakeTheSnapshotAtTheConfiguredCountThenLockPinEntryForTheLockTime() {
        ConfigManager config = ConfigManager.getInstance(app);
        config.setValue(ConfigManager.Configuration.MAX_PIN_ATTEMPTS, "3");
        config.setValue(ConfigManager.Configuration.PIN_LOCK_DURATION, "600000");
        config.setValue(ConfigManager.Configuration.MUGSHOT_WRONG_PWD_ATTEMPT, "2");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        View screen = lock();

        enterPin(screen, "111111");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        enterPin(screen, "111111");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        enterPin(screen, "111111");
        assertFalse(screen.findViewById(R.id.EditTextPIN).isFocusable());
        assertFalse(screen.findViewById(R.id.ButtonSubmit).isEnabled());
        String banner = ((TextView) screen.findViewById(R.id.msgBanner).findViewById(R.id.pm_errorText)).getText().toString();
        assertTrue(banner, banner.contains("10"));

        // the lockout is kept: the lock screen shown again still refuses PIN entry
        View again = lock();
        assertFalse(again.findViewById(R.id.EditTextPIN).isFocusable());
    }

    @Test
    public void aForgottenPinIsReplacedThroughATemporaryPinTextedToABuddy() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setSubscriberId("310260000000001");
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        AppConfigStore.getInstance(app).addBlockListEntry("+15550002", "Ann", true);
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        View screen = lock();

        screen.findViewById(R.id.ForgotPIN).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.radio_forgot_pin_options).getVisibility());
        ((RadioButton) screen.findViewById(R.id.radio_send_sms)).setChecked(true);
        screen.findViewById(R.id.lock_btn_continue).performClick();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550002", sent.getDestinationAddress());
        Matcher temp = Pattern.compile("PIN is (\\d{6})").matcher(sent.getText());
        assertTrue(temp.find());

        enterPin(screen, temp.group(1));
        assertEquals(QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN.toString(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void theEmergencyCallOpensTheEmergencyDialer() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        View screen = lock();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ws_call_panel).getVisibility());
        screen.findViewById(R.id.ws_emergency_call).performClick();
        // the lock screen steps aside for the dialer (which the app's activity stack starts)
        assertNull(lockView());
    }

    @Test
    public void securityQuestionsSetOnTheirScreenAnswerTheForgottenPin() {
        Intent show = QuaveVexIntents.SHOW_SECURITY_QUESTION_ACTIVITY.getIntent(app);
        show.setComponent(show.resolveActivity(app.getPackageManager()));
        Activity questions = Robolectric.buildActivity(SecurityQuestionActivity.class, show).setup().get();
        ((Spinner) questions.findViewById(R.id.spinner_question_1)).setSelection(1);
        ((EditText) questions.findViewById(R.id.answer1)).setText("Lyon#2");
        ((Spinner) questions.findViewById(R.id.spinner_question_2)).setSelection(1);
        ((EditText) questions.findViewById(R.id.answer2)).setText("Paris");
        questions.findViewById(R.id.securityQuestionSubmit).performClick();
        assertEquals(View.VISIBLE, questions.findViewById(R.id.pm_errorText).getVisibility());
        ((EditText) questions.findViewById(R.id.answer2)).setText("");
        questions.findViewById(R.id.securityQuestionSubmit).performClick();
        assertTrue(questions.isFinishing());

        View screen = lock();
        screen.findViewById(R.id.ForgotPIN).performClick();
        ((RadioButton) screen.findViewById(R.id.radio_answer_security_questions)).setChecked(true);
        screen.findViewById(R.id.lock_btn_continue).performClick();
        assertEquals("In which city were you born?", ((TextView) screen.findViewById(R.id.spinner_question_3)).getText().toString());
        ((TextView) screen.findViewById(R.id.answer3)).setText("paris");
        screen.findViewById(R.id.securityQuestionSubmit).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.floatingViewHolder).findViewById(R.id.msgBanner).getVisibility());
        ((TextView) screen.findViewById(R.id.answer3)).setText("lyon2");
        screen.findViewById(R.id.securityQuestionSubmit).performClick();
        assertEquals(QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN.toString(), shadowOf(app).getNextStartedActivity().getAction());
    }
}
