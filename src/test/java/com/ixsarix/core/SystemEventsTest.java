package com.ixsarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.job.IJobCallback;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.ixsarix.commands.SmsCommandTest;
import com.ixsarix.core.services.BootJobService;
import com.ixsarix.core.services.SMSAndConnectionJobService;
import com.ixsarix.core.services.WSCommandJobService;
import com.ixsarix.core.services.WSCommandService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;
import com.quavevex.suite.core.WSDeviceReceiver;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.applock.AppLockFacade;
import com.zenrivio.android.framework.FrameworkManager;
import commandserver.CommandServerStandIn;
import com.zenrivio.commandService.ServerCommandService;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;

/** What the system tells the app (a text, a boot) reaches the anti-theft jobs through its receiver. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    private Application app;

    @Before
    public void activate() {
        app = activatePaid();
        AppConfigStore.getInstance(app).setStoredLockCommand("");
    }

    /** The started app with a paid licence, the PIN 123456 and the EULA accepted. */
    public static Application activatePaid() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        long now = System.currentTimeMillis();
        ConfigManager config = ConfigManager.getInstance(app);
        config.updateSubscription(ConfigManager.LICENSE_PAID, 365, now, now, false);
        config.persistFeatureFlags();
        StateManager.getInstance(app).setUserPinAndNotify("123456");
        StateManager.getInstance(app).setEulaAccepted(true);
        return app;
    }

    /** Runs the job the app left with the job scheduler, as Android does: its service gets the job and its work. */
    static void runJob(Application app, Class<? extends JobService> service, int jobId, Intent... work) throws Exception {
        JobInfo job = null;
        for (int i = 0; i < 400 && (job = app.getSystemService(JobScheduler.class).getPendingJob(jobId)) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(job);
        assertEquals(service.getName(), job.getService().getClassName());
        final ArrayDeque<JobWorkItem> items = new ArrayDeque<JobWorkItem>();
        for (Intent intent : work) {
            items.add(new JobWorkItem(intent));
        }
        final IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[] { IJobCallback.class }, (proxy, method, args) -> method.getName().equals("dequeueWork")
                        ? items.poll() : method.getReturnType() == boolean.class ? Boolean.TRUE : null);
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return callback;
            }
        };
        JobParameters params = new JobParameters(binder, null, jobId, job.getExtras(), null, null, 0, false, false, false,
                null, null, null);
        JobService started = Robolectric.buildService(service).create().get();
        if (started.onStartJob(params)) {
            for (int i = 0; i < 200 && !shadowOf(started).getIsJobFinished(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Runs the services the app started, as Android would, and returns the start of the lock screen. */
    static Intent runStartedServices(Application app) {
        Intent lock = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().endsWith("LockPhoneService")) {
                lock = started;
            } else if (QuaveVexIntents.HANDLE_NEW_REQ.toString().equals(started.getAction())) {
                Robolectric.buildService(WSCommandService.class, started).create().startCommand(0, 1);
            } else if (QuaveVexIntents.SEND_CMDS_TO_SERVER.toString().equals(started.getAction())) {
                Robolectric.buildService(ServerCommandService.class, started).create().startCommand(0, 1);
            }
        }
        return lock;
    }

    @Test
    public void aTextFromTheSystemRunsItsCommand() throws Exception {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] { SmsCommandTest.pdu("secure lock 123456 Found me") }).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        runJob(app, SMSAndConnectionJobService.class, QuaveVexJob.SYS_SMS_RECEIVED.getId(), sms);
        assertEquals("Found me", runStartedServices(app).getStringExtra("m"));
    }

    @Test
    public void aBootAppliesTheLockInForce() throws Exception {
        StateManager.getInstance(app).setBooleanPref("LockOnRestart", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runJob(app, BootJobService.class, QuaveVexJob.BOOT_COMPLETED.getId());
        assertNotNull(awaitLock());
    }

    /** Waits for the lock screen's start, running the services that the app starts meanwhile. */
    private Intent awaitLock() throws Exception {
        Intent lock = null;
        for (int i = 0; i < 400 && lock == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            lock = runStartedServices(app);
        }
        return lock;
    }

    @Test
    public void removingTheUninstallListenerLocks() throws Exception {
        // app lock is set up on the main thread before its licence change comes from the receiver's worker (AppLockFacade
        // waits for the main thread while it is being built)
        AppLockFacade.getInstance(app);
        // the system hands package changes to the app's receiver
        new QuaveVexSystemIntentReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.quavevex.uninstall_listener")));
        assertEquals("6", awaitLock().getStringExtra("lr"));
    }

    @Test
    public void turningTheDeviceAdminOffLocksWhenSoSet() throws Exception {
        StateManager.getInstance(app).setBooleanPref("LockOnAdminDisableEnabled", true);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setClass(app, WSDeviceReceiver.class));
        assertEquals("7", awaitLock().getStringExtra("lr"));
    }

    @Test
    public void anotherSimIsReportedToTheServerAndLocks() throws Exception {
        CommandServerStandIn server = new CommandServerStandIn("#W", "K1", "secret");
        try {
            server.configure(app);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
            TelephonyManager phone = app.getSystemService(TelephonyManager.class);
            shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
            shadowOf(phone).setSimSerialNumber("8901000000000000001");
            Intent sim = new Intent("android.intent.action.SIM_STATE_CHANGED");
            app.sendBroadcast(sim);
            shadowOf(Looper.getMainLooper()).idle();
            runJob(app, SMSAndConnectionJobService.class, QuaveVexJob.ACTION_SIM_STATE_CHANGED.getId(), sim);
            assertNull(awaitLock());

            shadowOf(phone).setSimSerialNumber("8901000000000000002");
            app.sendBroadcast(sim);
            shadowOf(Looper.getMainLooper()).idle();
            runJob(app, SMSAndConnectionJobService.class, QuaveVexJob.ACTION_SIM_STATE_CHANGED.getId(), sim);
            assertEquals("4", awaitLock().getStringExtra("lr"));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            for (int i = 0; i < 400 && server.commands.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                runStartedServices(app);
            }
            assertTrue(server.commands.toString(), server.commands.get(0).startsWith("authsim"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theSubscriptionCheckAsksTheServer() throws Exception {
        CommandServerStandIn server = new CommandServerStandIn("#W", "K1", "secret");
        try {
            server.configure(app);
            app.sendBroadcast(QuaveVexIntents.CHECK_SUBSCRIPTION.getIntent(app));
            shadowOf(Looper.getMainLooper()).idle();
            runJob(app, WSCommandJobService.class, QuaveVexJob.CHECK_SUBSCRIPTION.getId());
            for (int i = 0; i < 400 && server.commands.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                runStartedServices(app);
            }
            assertEquals("[sq?gs=1]", server.commands.toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void chargingInTheSafeZoneAsksForTheLocation() throws Exception {
        WsConfig.putString(app, "windowperiod_safezone_location", "00:00:00,23:59:59");
        StateManager.getInstance(app).setBooleanPref("user_registered", true);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Looper background = TaskExecutor.getHandler().getLooper();
        Intent request = null;
        for (int i = 0; i < 400 && request == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(background).idleFor(Duration.ofSeconds(10));
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (QuaveVexIntents.HANDLE_NEW_REQ.toString().equals(started.getAction())) {
                    request = started;
                }
            }
        }
        assertNotNull(request);
        // the request runs the queued locate command (and leaves no command queued for another request)
        Robolectric.buildService(WSCommandService.class, request).create().startCommand(0, 1);
    }
}
