package com.zenrivio.commandService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import commandserver.CommandServerStandIn;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ixsarix.core.services.SMSAndConnectionService;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Commands sent to the command server (a stand-in on loopback), its reply run, failed ones queued. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandTest {
    private CommandServerStandIn server;
    private Application app;

    @After
    public void stopServer() {
        server.stop();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** Runs the server command service the app started. */
    private void runSendService() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (QuaveVexIntents.SEND_CMDS_TO_SERVER.toString().equals(started.getAction())) {
                Robolectric.buildService(ServerCommandService.class, started).create().startCommand(0, 1);
            }
        }
    }

    @Test
    public void commandsGoToTheServerItsReplyRunsAndFailedOnesWaitInTheQueue() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new CommandServerStandIn("#W", "K1", "secret");
        ConfigManager config = server.configure(app);
        long now = System.currentTimeMillis();
        config.updateSubscription(ConfigManager.LICENSE_PAID, 365, now, now, false);

        server.reply = "al?a=1";
        final AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        final String[] response = { null };
        CommandManager manager = CommandManager.getInstance(app);
        manager.sendCommand(manager.createCommand("dc"), new CommandListener() {
            @Override
            public void onResponse(Command[] commands, String body) {
                response[0] = commands[0].getName();
            }

            @Override
            public void onError(Command[] commands, int errorCode) {
            }
        });
        runSendService();
        waitFor(() -> "al".equals(response[0]));
        assertEquals("dc", server.commands.get(0));
        waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_ALARM) == audio.getStreamMaxVolume(AudioManager.STREAM_ALARM));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Command report = manager.createCommand("l");
        report.setKeyValue("lat", "51.5");
        manager.sendCommand(report, null);
        runSendService();
        waitFor(() -> StateManager.getInstance(app).getVisitedUrls().contains("l?lat=51.5"));

        shadowOf(cm).setActiveNetworkInfo(connected);
        Robolectric.buildService(SMSAndConnectionService.class, QuaveVexIntents.CONNECTIVITY_CHANGE.getIntent(app))
                .create().startCommand(0, 1);
        waitFor(() -> server.commands.contains("l?lat=51.5") && StateManager.getInstance(app).getVisitedUrls().isEmpty());

        // a reply that holds no command still answers the command
        server.reply = "";
        final boolean[] answered = { false };
        manager.sendCommand(manager.createCommand("dc"), new CommandListener() {
            @Override
            public void onResponse(Command[] commands, String body) {
                answered[0] = true;
            }

            @Override
            public void onError(Command[] commands, int errorCode) {
            }
        });
        runSendService();
        waitFor(() -> answered[0]);
    }
}
