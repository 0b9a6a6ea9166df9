package com.zenrivio.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsarix.utils.Constants.DialogID;
import com.ixsarix.utils.DisplayUtils;
import com.zenrivio.activation.fragments.SubscriptionStatusFragment;
import com.zenrivio.android.framework.AppStart;
import com.zenrivio.app.MainActivity;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;

import activationserver.ActivationServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivationServerStandIn server;
    private ActivityController<ActivationActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppStart.restart();
        server = new ActivationServerStandIn();
        // The build asks for a PIN at activation; the activation server is the stand-in.
        app.getSharedPreferences("ws_config", 0).edit().putBoolean("pinFeatureEnabled", true).commit();
        ConfigManager config = ConfigManager.getInstance(app);
        config.setValue(Configuration.CREATE_ASK_PIN, "true");
        config.setValue(Configuration.OOBE_ACTIVATION_WEB_URL, server.url("/activation"));
    }

    @After
    public void tearDown() {
        server.stop();
        controller.destroy();
    }

    private static <T> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            T found = cls.isInstance(f) ? cls.cast(f) : find(f.getChildFragmentManager(), cls);
            if (found != null) return found;
        }
        return null;
    }

    /** The main screen's subscription entry, tapped while unregistered, opens the activation screen. */
    private ActivationActivity open() {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        find(main.getSupportFragmentManager(), SubscriptionStatusFragment.class).getView().performClick();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (!"com.ixsarix.ACTIVATE_PHONE".equals(intent.getAction()));
        assertEquals(ActivationActivity.class.getName(),
                intent.resolveActivity(app.getPackageManager()).getClassName());
        controller = Robolectric.buildActivity(ActivationActivity.class, intent).setup();
        return controller.get();
    }

    private static void type(ActivationActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static DialogID submit(ActivationActivity screen, String pin, String confirm, String email) {
        type(screen, R.id.EnterPINEditText, pin);
        type(screen, R.id.ConfirmPINEditText, confirm);
        type(screen, R.id.EnterEmailEditText, email);
        DisplayUtils.lastDialogId = DialogID.OK;
        screen.findViewById(R.id.ButtonRegister).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return DisplayUtils.lastDialogId;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void activationSendsTheEntriesAndTheServersRefusalLeavesTheLicenceAsItWas() throws Exception {
        ActivationActivity screen = open();
        assertEquals("Create your Suite PIN".replace("Suite", app.getString(R.string.app_name)),
                ((TextView) screen.findViewById(R.id.ActivationPINScreenLabel)).getText().toString());

        // The main screen's first-scan question was the last dialog before this one.
        AlertDialog firstScan = ShadowAlertDialog.getLatestAlertDialog();
        submit(screen, "123456", "123456", "owner@mail.example");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != firstScan);

        String request = server.requests.get(0);
        assertTrue(request, request.startsWith("/activation\n"));
        assertTrue(request, request.contains("\"MASTER_PIN\":\"123456\"") && request.contains("\"EMAIL\":\"owner@mail.example\""));
        // The stand-in grants no licence: the refusal shows and nothing is activated.
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.ws_activation_authentication_failed), shadowOf(refusal).getMessage().toString());
        assertEquals(ConfigManager.LICENSE_NONE, ConfigManager.getInstance(app).getSubscriptionType());
        assertFalse(RegPolicyManager.getInstance(app).isRegistered());
        assertFalse(screen.isFinishing());

        // No server answers: the activation timed out.
        server.stop();
        submit(screen, "123456", "123456", "owner@mail.example");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != refusal);
        assertEquals(DialogID.ACTIVATION_ERROR_TIMEOUT, DisplayUtils.lastDialogId);
        assertEquals(app.getString(R.string.ws_activation_error_timeout),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void eachWrongEntryShowsItsDialogAndNothingIsSent() {
        ActivationActivity screen = open();
        TextView error = (TextView) screen.findViewById(R.id.ActivationSubLabelError);

        assertEquals(DialogID.PIN_FORMAT_ERROR, submit(screen, "12345", "12345", "owner@mail.example"));
        assertEquals(screen.getString(R.string.ws_pin_format_error_msg), error.getText().toString());
        assertTrue(screen.findViewById(R.id.EnterPINEditText).isActivated());

        assertEquals(DialogID.PIN_CHANGE_MISMATCH, submit(screen, "123456", "654321", "owner@mail.example"));
        assertEquals(screen.getString(R.string.ws_change_pin_new_pins_match_error), error.getText().toString());
        assertTrue(screen.findViewById(R.id.ConfirmPINEditText).isActivated());

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals(DialogID.ERROR_NO_INTERNET, submit(screen, "123456", "123456", "owner@mail.example"));
        shadowOf(network).setActiveNetworkInfo(connected);

        assertEquals(DialogID.INVALID_EMAIL, submit(screen, "123456", "123456", "owner.mail.example"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aTypedPhoneNumberIsVerifiedBeforeItIsKept() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setLine1Number("+15550100");
        shadowOf(phone).setSimOperator("310260");
        app.getSharedPreferences("ws_config", 0).edit().putBoolean("phoneVerificationEnabled", true).commit();
        ConfigManager.getInstance(app).setValue(Configuration.SHOW_PHONE_NUMBER_EDIT, "true");
        ActivationActivity screen = open();

        type(screen, R.id.ActivationEditTextNumber1, "0555");
        assertEquals(DialogID.MSISDN_ZERO_PREFIX, submit(screen, "123456", "123456", "owner@mail.example"));
        // A valid number gets the SIM's country code (MCC 310: +1) and is kept for the activation.
        type(screen, R.id.ActivationEditTextNumber1, "555-0199");
        submit(screen, "123456", "123456", "owner@mail.example");
        assertEquals("+15550199", MsisdnStore.getInstance(app).getMsisdn());
        type(screen, R.id.ActivationEditTextNumber1, "55a5");
        assertEquals(DialogID.MSISDN_ERROR, submit(screen, "123456", "123456", "owner@mail.example"));
        assertEquals("5550199", RegPolicyManager.getInstance(app).getPhoneNumber());
        // The corrected number is the one checked, and kept.
        type(screen, R.id.ActivationEditTextNumber1, "7700900456");
        assertEquals(DialogID.OK, submit(screen, "123456", "123456", "owner@mail.example"));
        assertEquals("+17700900456", MsisdnStore.getInstance(app).getMsisdn());
    }

    @Test
    public void aMistypedEmailIsNotKeptAndTheCorrectedOneIsSent() throws Exception {
        assertEquals(DialogID.INVALID_EMAIL, submit(open(), "123456", "123456", "rui.oak@mailbox"));
        controller.destroy();
        ActivationActivity screen = open();
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.EnterEmailEditText).getVisibility());
        submit(screen, "123456", "123456", "rui.oak@mailbox.example");
        await(() -> !server.requests.isEmpty());
        assertTrue(server.requests.get(0), server.requests.get(0).contains("\"EMAIL\":\"rui.oak@mailbox.example\""));
    }
}
