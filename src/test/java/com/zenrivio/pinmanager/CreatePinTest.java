package com.zenrivio.pinmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ixsarix.utils.QuaveVexIntents;
import commandserver.CommandServerStandIn;
import com.zenrivio.commandService.ServerCommandService;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PINUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Creating the PIN: both entries must match and have the format; the PIN goes to the server and is kept on its reply. */
@RunWith(RobolectricTestRunner.class)
public class CreatePinTest {

    @Test
    public void newPinIsCheckedThenSentAndKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommandServerStandIn server = new CommandServerStandIn("#W", "K1", "secret");
        try {
            server.configure(app);
            server.reply = "uu";

            Intent show = QuaveVexIntents.SHOW_CREATE_PIN.getIntent(app);
            show.setComponent(show.resolveActivity(app.getPackageManager()));
            Activity screen = Robolectric.buildActivity(CreatePinActivity.class, show).setup().get();
            EditText first = screen.findViewById(R.id.enter_password_edit_text);
            EditText second = screen.findViewById(R.id.confirm_password_edit_text);
            View submit = screen.findViewById(R.id.button_submit);

            first.setText("12345");
            second.setText("12345");
            assertFalse(submit.isEnabled());
            first.setText("123456");
            second.setText("123457");
            assertTrue(submit.isEnabled());
            submit.performClick();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.msgBanner).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pins_mismatch_error).getVisibility());
            assertFalse(screen.isFinishing());

            second.setText("123456");
            submit.performClick();
            assertTrue(screen.isFinishing());
            assertEquals(3, shadowOf(screen).getResultCode());
            for (int i = 0; i < 200 && PINUtils.checkPin("123456") != PINUtils.PIN_CHECK.CORRECT_PIN; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                    if (QuaveVexIntents.SEND_CMDS_TO_SERVER.toString().equals(started.getAction())) {
                        Robolectric.buildService(ServerCommandService.class, started).create().startCommand(0, 1);
                    }
                }
            }
            assertEquals("uu?p=123456", server.commands.get(0));
            assertEquals(PINUtils.PIN_CHECK.CORRECT_PIN, PINUtils.checkPin("123456"));
        } finally {
            server.stop();
        }
    }
}
