/*
 * Android service with static entry points that connect clients to the core. connect starts the
 * service if needed and waits on the class monitor. It wakes when the initializer, started from
 * onCreate on the executor pool, sets the running flag and notifies, or when the timeout ends.
 * Connected clients live in a static weak-keyed map under a fair lock, which connect, disconnect
 * and snapshotClients take. Listeners receive status 0 or 4 from connect, 7 or 2 from disconnect,
 * and 1 on stop.
 */
package com.zenrivio.csp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrivio.csp.common.api.ConnectionStatus;
import com.zenrivio.csp.common.api.CspClient;
import com.zenrivio.csp.common.interfaces.ConnectionListener;
import com.zenrivio.csp.common.interfaces.Module;
import com.zenrivio.csp.internal.base.CoreScheduler;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.executor.ExecutorPool;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class CSPClientService extends Service {

    private static final String TAG = CSPClientService.class.getSimpleName();

    /**
     * Set in onCreate and passed to modules and to the core; it stays null until the service has
     * been created.
     */
    private static Context mContext = null;

    /**
     * Weak keys let a client that nothing else references drop out without a disconnect. The value
     * is only the client's toString.
     */
    private static Map<CspClient, String> mConnectedClients = new WeakHashMap<>();
    /**
     * Written only by the initializer (the database setup result) and by onDestroy (false).
     */
    private static AtomicBoolean mServiceRunning = new AtomicBoolean(false);

    /**
     * Reentrant, so a listener called from connect or disconnect on the same thread can call them
     * again without deadlocking.
     */
    private static ReentrantLock lock = new ReentrantLock(true);

    public CSPClientService() {
        super();
    }

    public static ConnectionStatus connect(final Context context, CspClient client,
            long timeout) {
        try {
            LogManager.debug(TAG, "inside connect sync");
            // Held across the wait below, so concurrent connects queue behind a slow start for up
            // to their timeouts.
            lock.lock();
            // Status 4 is returned for a null context or client, and also when the service is not
            // running after the wait.
            ConnectionStatus conStatus = new ConnectionStatus(4);
            if (context == null || client == null) {
                // a valid context and client are required to connect
                return conStatus;
            } else {

                if (!mServiceRunning.get()) {
                    Intent iService = new Intent(context, CSPClientService.class);
                    // Android runs onCreate only when the service is not yet created. The notify
                    // this wait depends on therefore comes from the first start only.
                    context.startService(iService);
                    // Waits for the initializer's notify, unless the flag, read again under the
                    // monitor, shows that it has already succeeded. After a failed initialisation
                    // no notify comes, so the wait lasts the full timeout, and the flag is read
                    // again below either way. A timeout of 0 waits with no limit.
                    synchronized (CSPClientService.class) {
                        try {
                            if (!mServiceRunning.get())
                                CSPClientService.class.wait(timeout);
                        } catch (InterruptedException e) {
                            LogManager.error(TAG,
                                    "Interrupted Exception in Connect :" + e.getMessage());
                        }
                    }
                }
                // Read once, so the map entry, the returned status and the chosen callback all
                // agree.
                boolean isCSPServiceRunning = mServiceRunning.get();
                if (isCSPServiceRunning) {
                    // Connecting the same client again overwrites its entry, so each client
                    // appears only once.
                    mConnectedClients.put(client, client.toString());
                    conStatus = new ConnectionStatus(0);
                    HashMap<String, Module> modules = client.getModules();
                    for (String key : modules.keySet()) {
                        // Each module is probed with the service's application context; the result
                        // is not kept here.
                        modules.get(key).isSupported(mContext);
                    }
                    CoreScheduler scheduler = CoreScheduler.getInstance(context);
                    // Runs on every successful connect, not only on the first one.
                    scheduler.startTasks();
                }

                ConnectionListener listener = client.getCallback();

                // Listeners are called while the lock is still held.
                if (listener != null) {
                    if (isCSPServiceRunning) {
                        listener.onSuccess(conStatus);
                    } else {
                        listener.onFailure(conStatus);
                    }
                }
                return conStatus;
            }
        } finally {
            lock.unlock();
        }
    }

    public static void connectAsync(final Context context, final CspClient client) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Fixed 5000 ms timeout.
                connect(context, client, 5000L);
            }
        };
        // Always on the pool, so the caller (the analytics sink's start among them) never waits
        // for the service, and a failed connect's retry from the callback does not recurse.
        ExecutorPool.submit2(runnable);
    }

    public static void disconnect(final Context context, CspClient client) {

        try {
            lock.lock();
            if (context == null || client == null) {
                // a valid context and client are required to disconnect
                return;
            } else {
                ConnectionListener listener = client.getCallback();
                // Success requires that the client is connected and the service is still running.
                // A connected client with a stopped service gets status 2 and stays in the map.
                if ((mConnectedClients.containsKey(client))
                        && mServiceRunning.get()) {
                    mConnectedClients.remove(client);
                    if (listener != null) {
                        listener.onSuccess(new ConnectionStatus(7));
                    }
                    return;
                } else {
                    if (listener != null) {
                        listener.onFailure(new ConnectionStatus(2));
                    }
                    return;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public static void disconnectAsync(final Context context, final CspClient client) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                disconnect(context, client);
            }
        };
        ExecutorPool.runOnPool(runnable);
    }

    private boolean initializeCore() {
        LogManager.debug(TAG, "Initialize()");
        // Normally onCreate has already set it, and the guard keeps that value.
        if (mContext == null) {
            mContext = getApplicationContext();
        }
        // Only the database setup decides the running flag. Enrollment is launched whether setup
        // succeeded or not and runs asynchronously, so its outcome never affects connect.
        boolean status = DatabaseSetup.initialize(mContext);
        performSilentEnrollment();

        return status;
    }

    public static boolean isClientConnected(CspClient client) {
        return mConnectedClients.containsKey(client);
    }

    private void performSilentEnrollment() {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                LogManager.info(TAG, "Perform Silent Enrollment");
                CspManager NCIsvc = CspManager.getInstance(mContext);
                NCIsvc.enroll(DeviceUtils.getNetworkState(mContext));
            }
        };
        ExecutorPool.submit2(runnable);
    }

    @Override
    public IBinder onBind(Intent iIntent) {
        // Returns no binder, so clients reach the service through the static connect methods, not
        // by binding.
        return null;
    }

    @Override
    public void onCreate() {
        LogManager.info(TAG, "OnCreate()");
        super.onCreate();
        mContext = getApplicationContext();
        Runnable initializer = new Runnable() {
            @Override
            public void run() {
                LogManager.debug(TAG, "inside core initialisation runnable");
                boolean status = initializeCore();
                LogManager.debug(TAG, "init core status : " + status);
                // The flag is set before notify, so a woken waiter reads the new value. A connect
                // that reaches the monitor later sees true and skips waiting.
                mServiceRunning.set(status);
                synchronized (CSPClientService.class) {
                    // Notify is sent whatever the status was, and it wakes one waiter. That is
                    // enough, because connect's lock lets only one thread wait at a time.
                    CSPClientService.class.notify();
                }
            }
        };
        ExecutorPool.runOnPool(initializer);
    }

    @Override
    public int onStartCommand(Intent iIntent, int iFlags, int iStartId) {
        // Sticky, so the system recreates a killed service, and onCreate runs the initialisation
        // again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clients get onStop but stay in the map. The flag is cleared afterwards, so a later
        // disconnect reports status 2.
        uninitializeCoreAndNotifyClients();
        mServiceRunning.set(false);
    }

    private boolean uninitializeCoreAndNotifyClients() {
        CspManager NCIsvc = CspManager.getInstance(mContext);
        NCIsvc.stop();

        // The copy is taken under the lock, so listeners run without holding it and cannot change
        // the set while it is being iterated.
        Set<CspClient> clients = snapshotClients();
        if (clients.size() > 0) {
            for (CspClient client : clients) {
                if (client != null) {
                    ConnectionListener listener = client.getCallback();
                    if (listener != null) {
                        listener.onStop(new ConnectionStatus(1));
                    }
                }
            }
        }
        // Always true; onDestroy ignores the result.
        return true;
    }

    private static Set<CspClient> snapshotClients() {
        lock.lock();
        try {
            return new HashSet<>(mConnectedClients.keySet());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Every connected client that has a delegate is told the new device id; clients without one
     * are skipped.
     */
    public static void updateDeviceIdChangeToClients(String deviceId) {
        Set<CspClient> clients = snapshotClients();
        if (clients.size() > 0) {
            for (CspClient client : clients) {
                if (client != null && client.getDelegate() != null) {
                    client.getDelegate().onDeviceIdChange(deviceId);
                }
            }
        }
    }
}
