package com.ixsarix.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.zenrivio.exceptions.SMSCommandException;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parser's refusals: their codes, the licence gate and the lockout after wrong PINs. */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandRulesTest {
    private Application app;

    private int refusal(String body) {
        try {
            WSCommandParser.parseCommands2(app, body, "+15550001", true);
        } catch (SMSCommandException e) {
            return e.getErrorCode();
        }
        fail("accepted: " + body);
        return -1;
    }

    @Test
    public void refusalsCarryTheParsersCodes() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConfigManager config = ConfigManager.getInstance(app);
        assertEquals(0, refusal("secure lock 123456"));
        long now = System.currentTimeMillis();
        config.updateSubscription(ConfigManager.LICENSE_PAID, 365, now, now, false);
        config.persistFeatureFlags();
        StateManager.getInstance(app).setUserPinAndNotify("123456");
        config.setValue(ConfigManager.Configuration.MAX_PIN_ATTEMPTS, "3");

        assertEquals(1, refusal("secure fly 123456"));
        assertEquals(4, refusal("secure fly 123456 to the moon"));
        assertEquals(4, refusal("hello there"));
        assertEquals(2, refusal("secure lock 654321"));
        assertEquals(2, refusal("secure locate 111111"));
        assertEquals("l", WSCommandParser.parseCommands2(app, "secure locate 123456", "+1", true)[0].getName());
        for (int i = 0; i < 3; i++) {
            assertEquals(2, refusal("secure locate 111111"));
        }
        assertEquals(7, refusal("secure locate 123456"));
        config.setValue(ConfigManager.Configuration.PIN_LOCK_DURATION, "0");
        assertEquals("wipe?bu=0&wbf=1&frt=1", WSCommandParser.parseCommands2(app, "secure reset 123456", "+1", true)[0]
                .toString().replace("pin=123456&", ""));
        // the snapshot of MESSAGE needs a front camera: without one the feature is off
        assertEquals(5, refusal("secure message 123456 hi"));
        // with the e-mailed snapshot on, MESSAGE is taken all the same
        config.setValue(ConfigManager.Configuration.EMAIL_MUGSHOT_ENABLED, "true");
        assertEquals("sk", WSCommandParser.parseCommands2(app, "secure message 123456 hi", "+1", true)[0].getName());

        config.updateSubscription(ConfigManager.LICENSE_EXPIRED, 1, now, now, false);
        assertEquals(5, refusal("secure lock 123456"));
    }
}
