/*
 * Runs the branding download and keeps its progress in a state field guarded by lock. The state is
 * -1 while a run is in progress or before reload first sets it, -2 when a download is needed, and
 * 0 when both contents are current. reload computes the state from stored versions, start waits
 * for it and resets stored data, and refresh starts doDynamicBranding2 on a worker when the state
 * is -2. That run downloads primary and then secondary content, reports each stage to the
 * CallbackDispatcher and schedules a retry on failure. The requests call back into this object,
 * which applies received settings, keeps undo backups on disk and forwards each event to the
 * single BrandingListener.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableHandler;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.android.framework.BaseFrameworkItem;
import com.zenrivio.android.inflater.Inflater.Container;
import com.zenrivio.android.settings.SettingBatchWriter;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the dynamic branding content, applies the received settings and
 * forwards the branding events to the registered listener and callbacks.
 */
public class DynamicBrandingManager extends BaseFrameworkItem implements Container<Object>,
            BrandingListener, BrandingController {
    private static final String LOG_TAG = "DynamicBrandingManagerImpl";

    // -1: in progress or not yet available, -2: refresh needed, 0: done
    private int state = -1;
    /**
     * Holds only one listener: addChild replaces it, and every forwarding method checks it for
     * null first.
     */
    private BrandingListener listener = null;
    /**
     * Posted with a delay after a failed run and removed at the start of each run, so a retry
     * scheduled by an earlier failure is dropped once a new run begins. It calls refresh with no
     * callback.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh(null);
        }
    };

    /**
     * Guards state and branding id changes. start and setBrandingId block on it until state leaves
     * -1.
     */
    private final Object lock = new Object();
    private final Handler handler = TaskExecutor.getHandler();
    /**
     * The dispatcher's callbacks and the delayed retry are posted to the same handler.
     */
    private final CallbackDispatcher dispatcher = new CallbackDispatcher(handler);

    public DynamicBrandingManager(final Context context) {
        this(context, null);
    }

    public DynamicBrandingManager(final Context context, final AttributeSet attrs) {
        super(context);

        if (handler instanceof TraceableHandler) {
            ((TraceableHandler)handler).setTrace("DynamicBrandingManagerImpl", "worker");
        }
    }

    /**
     * Reads only the first line and parses it from its first '{', so any text before the object is
     * skipped: a line x{"a":1} parses as {"a":1}. An empty file yields an empty object. A first
     * line with no '{' makes substring(-1) throw, and the callers catch that. Closing the reader
     * also closes the stream; the else branch closes the stream when the reader was never built.
     */
    private static final JSONObject readJsonFile(final File file)
            throws IOException, JSONException {
        final FileInputStream fis = new FileInputStream(file);
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            final String json = reader.readLine();

            return (json != null) ? new JSONObject(json.substring(json.indexOf("{"))) : new JSONObject();
        } finally {
            if (reader != null) {
                reader.close();
            } else {
                fis.close();
            }
        }
    }

    /**
     * Writes jo into the named storage through a batch writer, handing it the backup object, and
     * commits everything in one step.
     */
    private static final void saveSettings(final Context context, final JSONObject jo, final String storage,
            final JSONObject backup) {
        final SettingBatchWriter writer = new SettingBatchWriter(context);
        writer.writeJson(jo, storage, backup);
        writer.commitAll();
    }

    /**
     * JSONObject.toString() yields a single line, which is what readJsonFile expects when the
     * backup is read back.
     */
    private static final void writeJsonFile(final JSONObject jo, final File file) throws IOException {
        final FileOutputStream fos = new FileOutputStream(file);
        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.write(jo.toString());

        } finally {
            if (writer != null) {
                writer.close();
            } else {
                fos.close();
            }
        }
    }

    /**
     * The caller must hold lock, since notifyAll would otherwise throw
     * IllegalMonitorStateException. Returns true only when bid differs from the stored id. A
     * forced change clears the branding store and empties both stored content versions, so the
     * next download no longer matches the product version. It also restores the backups and
     * deletes the download directories. Outside a run, the state becomes -2 so the next refresh
     * downloads for the new id; during a run, the run sets the final state itself.
     */
    private final boolean setBrandingIdLocked(final String bid, final boolean force) {
        if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log2.debug(LOG_TAG, "setBrandingIdLocked(" + bid + ", " + force + ")");
        }

        boolean changed = false;
        final Context context = getContext();

        if (!bid.equals(getBrandingId())) {
            changed = true;

            if (force) {
                BrandingPreferences.clearStore(context);
            }

            BrandingPreferences.putString(context, BrandingPreferences.TAG_BRANDING_ID, bid);

            if (force) {
                LegacyPreferences.putString(context, "content_version", "");
                LegacyPreferences.putString(context, "secondary_version", "");

                clearDownloadDirs();
            }

            if (-1 != state) {
                state = -2;
                lock.notifyAll();
            }
        }

        return changed;
    }

    private final void doDynamicBranding2() {
        Log2.debug(LOG_TAG, "doDynamicBranding() started.");

        final Context context = getContext();

        // Drops any retry still waiting, since this run takes its place.
        handler.removeCallbacks(refreshRunnable);
        // Content ready is signalled before any download starts.
        dispatcher.onContentReady();

        int result = downloadContent();
        dispatcher.onPrimaryDone(result);

        // Secondary content is fetched only after a successful primary download and only when
        // secondary branding is enabled, which it is by default. Otherwise result keeps the
        // primary code and no onSecondaryDone is sent.
        if ((0 == result) && LegacyPreferences.getBoolean(context, "secondary_branding", true)) {
            result = downloadSecondaryContent();
            dispatcher.onSecondaryDone(result);
        }

        boolean changed = false; // clear branding id on result 5
        synchronized (lock) {
            // A result of 5 clears the branding id with a forced change, which also wipes the
            // stored content versions and the download directories.
            if (5 == result) {
                changed = setBrandingIdLocked("", true);
            }

            // onFinished and the new state are set under the lock, so a waiter woken by notifyAll
            // sees the final state. The state is 0 on success and -2 otherwise, so the next
            // refresh runs again.
            dispatcher.onFinished(result);

            state = (0 == result) ? 0 : -2;
            lock.notifyAll();
        }

        // The listener is told after the lock is released.
        if (changed && (listener != null)) {
            listener.onBrandingIdChanged("");
        }

        if (0 != result) {
            // The interval is in seconds with a floor of one hour. A stored 600 becomes 3600 and
            // is posted as 3,600,000 ms; the long multiplier keeps large values from overflowing
            // int.
            int retryInterval = LegacyPreferences.getInt(context, "retry_interval", 7200);

            if (retryInterval < 3600) {
                retryInterval = 3600;
            }

            handler.postDelayed(refreshRunnable, retryInterval * 1000L);
        }

        Log2.debug(LOG_TAG, "doDynamicBranding() finished.");
    }

    /**
     * Download the branding content
     *
     * @return 0 if successful. Otherwise, error code.
     */
    private final int downloadContent() {
        int result = 0;
        final Context context = getContext();
        final String fullVersion = ProductInfo.getString(context, "product_fullVersion");
        final String contentVersion = LegacyPreferences.getString(context, "content_version", null);

        // Skips the request and returns 0 when the stored content version already equals the
        // product version, so primary content is downloaded once per product version. The version
        // is recorded only after a successful request. Passing this as the listener routes the
        // request's events to the BrandingListener methods below.
        if (!(fullVersion.equals(contentVersion))) {
            final String bid = getBrandingId();
            final String pk = BrandingPreferences.getString(context, BrandingPreferences.TAG_PK, "");
            final String urls = LegacyPreferences.getString(context, "branding_url",
                    "https://branding.vendor.example/branding");
            final String dirName = LegacyPreferences.getString(context, "download_dir", "branding");
            // The directory lies inside the app's files directory; clearDownloadDirs builds the
            // same path to delete it.
            final String absDirName = context.getFilesDir().getAbsolutePath() + File.separator + dirName;

            final PrimaryBrandingRequest request = new PrimaryBrandingRequest(context, urls, bid, absDirName, pk, this);
            result = request.execute();

            if (0 == result) {
                LegacyPreferences.putString(context, "content_version", fullVersion);
            }
        }

        return result;
    }

    /**
     * Download the secondary branding content
     *
     * @return 0 if successful. Otherwise, error code.
     */
    private final int downloadSecondaryContent() {
        int result = 0;
        final Context context = getContext();
        final String fullVersion = ProductInfo.getString(context, "product_fullVersion");
        final String contentVersion = LegacyPreferences.getString(context, "secondary_version", null);

        // Same version check as downloadContent, but against its own stored version, so primary
        // and secondary content are tracked separately.
        if (!(fullVersion.equals(contentVersion))) {
            final String bid = getBrandingId();
            final String pk = BrandingPreferences.getString(context, BrandingPreferences.TAG_PK, "");
            final String urls = LegacyPreferences.getString(context, "secondary_url",
                    "https://resource.vendor.example/resource");
            final String dirName = LegacyPreferences.getString(context, "secondary_dir", "plugin");
            final String absDirName = context.getFilesDir().getAbsolutePath() + File.separator + dirName;

            final SecondaryBrandingRequest request = new SecondaryBrandingRequest(context, urls, bid, absDirName, pk,
                    this);
            result = request.execute();

            if (0 == result) {
                LegacyPreferences.putString(context, "secondary_version", fullVersion);
            }
        }

        return result;
    }

    private final void clearDownloadDirs() {
        final Context context = getContext();
        final String path = context.getFilesDir().getAbsolutePath() + File.separator;

        // Backups are applied before the directories are deleted, so settings written from
        // downloaded content are replaced by the saved backup objects.
        restoreBackups();

        final String dirName = LegacyPreferences.getString(context, "download_dir", "branding");
        FileUtils.deleteRecursively(new File(path + dirName));

        final String secondaryDirName = LegacyPreferences.getString(context, "secondary_dir", "plugin");
        FileUtils.deleteRecursively(new File(path + secondaryDirName));
    }

    private final void restoreBackups() {
        final Context context = getContext();
        final String path = context.getFilesDir().getAbsolutePath() + File.separator;

        final File configFile = new File(path + "config_backup.txt");
        // Each backup file is applied once, because it is deleted after the attempt whether
        // parsing and saving succeeded or not. The provision and general blocks below follow the
        // same pattern.
        if (configFile.isFile()) {
            try {
                final JSONObject jo = readJsonFile(configFile);
                final String storage = LegacyPreferences.getString(context, "legacy.config_manager",
                        "legacy.config_manager");

                if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log2.debug(LOG_TAG, "restoreDynamicBrandingSettings(): confi = " + jo);
                }

                saveSettings(context, jo, storage, null);

            } catch (Exception e) {
                Log2.warn(LOG_TAG, "restoring configurations", e);
            }

            configFile.delete();
        }
        final File provisionFile = new File(path + "provision_backup.txt");
        if (provisionFile.isFile()) {
            try {
                final JSONObject jo = readJsonFile(provisionFile);
                final String storage = LegacyPreferences.getString(context, Defaults.Provision.STORAGE_NAME,
                        Defaults.Provision.STORAGE_NAME);

                if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log2.debug(LOG_TAG, "restoreDynamicBrandingSettings(): provision = " + jo);
                }

                saveSettings(context, jo, storage, null);

            } catch (Exception e) {
                Log2.warn(LOG_TAG, "restoring provision", e);
            }

            provisionFile.delete();
        }
        final File generalFile = new File(path + "general_backup.txt");
        if (generalFile.isFile()) {
            try {
                final JSONObject jo = readJsonFile(generalFile);
                final String storage = LegacyPreferences.getString(context, "gen_storage",
                        "legacy.config_manager");

                if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log2.debug(LOG_TAG, "restoreDynamicBrandingSettings(): gen = " + jo);
                }

                saveSettings(context, jo, storage, null);

            } catch (Exception e) {
                Log2.warn(LOG_TAG, "restoring general info", e);
            }

            generalFile.delete();
        }
    }

    /*-@
	 * @see com.zenrivio.android.framework.BaseFrameworkItem#getName2()
	 */
    @Override
    public String getName2() {
        return "mfe.dynamic-branding";
    }

    /*-@
	 * @see com.zenrivio.android.framework.BaseFrameworkItem#start()
	 */
    @Override
    public void start() {
        final Context context = getContext();

        synchronized (lock) {
            // Blocks until reload or a finished run moves the state off -1. Interruptions are
            // swallowed and the wait resumes.
            while (-1 == state) {
                try {
                    lock.wait();

                } catch (final Exception e) {
                    // ignore
                }
            }

            // Setting -2 lets the next refresh start a download.
            state = -2;

            LegacyPreferences.clearStore(context);

            // The branding store is reset only when no campaign name is stored.
            if (!BrandingPreferences.hasKey(context, BrandingPreferences.TAG_CAMPAIGN_NAME)) {
                BrandingPreferences.clearAll(context);
            }

            clearDownloadDirs();
            lock.notifyAll();
        }

        // The listener hears the current id, which may be empty, after the lock is released and
        // before the base start runs.
        if (listener != null) {
            listener.onBrandingIdChanged(getBrandingId());
        }

        super.start();
    }

    @Override
    public void refresh(final BrandingCallback callback) {
        checkInitialized(true);

        synchronized (lock) {
            if (callback != null) {
                // A callback arriving while the state is 0 gets the whole event sequence replayed
                // at once. Otherwise it joins the current or next run as a pending listener and is
                // replayed the stages already reached.
                dispatcher.dispatchTo(callback, 0 == state ? false : true);
            }

            // Only state -2 launches a run. Setting -1 under the lock keeps a second refresh from
            // launching another run while this one is active.
            if (-2 == state) {
                state = -1;

                final TraceableRunnable runnable = new TraceableRunnable("DynamicBrandingManagerImpl", "do") {
                    @Override
                    public void run() {
                        doDynamicBranding2();
                    }
                };

                TaskExecutor.execute(runnable);
            }
        }
    }

    @Override
    public void setBrandingId(final String bid) {
        checkInitialized(true);

        // A null id is treated as an empty one.
        String _bid = bid;
        if (_bid == null) {
            _bid = "";
        }

        boolean changed = false;
        synchronized (lock) {
            // Waits out any run in progress, so the forced clearing of stored content and
            // directories does not overlap a download.
            while (-1 == state) {
                try {
                    lock.wait();

                } catch (final Exception e) {
                    // ignore
                }
            }

            changed = setBrandingIdLocked(_bid, true);
        }

        if (changed && (listener != null)) {
            listener.onBrandingIdChanged(_bid);
        }
    }

    @Override
    public int getState() {
        checkInitialized(true);

        synchronized (lock) {
            return state;
        }
    }

    @Override
    public String getBrandingId() {
        checkInitialized(true);

        // Returns an empty string when no id is stored.
        return BrandingPreferences.getString(getContext(), BrandingPreferences.TAG_BRANDING_ID, "");
    }

    @Override
    public void addCallback(final BrandingCallback callback) {
        dispatcher.addListener(callback);
    }

    @Override
    public void removeCallback(final BrandingCallback callback) {
        dispatcher.removeListener(callback);
    }

    /**
     * An object implementing both interfaces becomes the listener and also a callback. A later
     * listener replaces the earlier one, while callbacks accumulate in the dispatcher.
     */
    @Override
    public void addChild(final Object obj) {
        boolean added = false;

        if (obj instanceof BrandingListener) {
            listener = (BrandingListener)obj;
            added = true;
        }

        if (obj instanceof BrandingCallback) {
            addCallback((BrandingCallback)obj);
            added = true;
        }

        if (!added && Log2.isLoggable(LOG_TAG, Log.WARN)) {
            Log2.warn(LOG_TAG, "addItem() doens't support " + obj.getClass());
        }
    }

    @Override
    public void onBrandingIdChanged(final String bid) {
        boolean changed = false;

        synchronized (lock) {
            // Ids reported by a request are stored without forcing, so the stored content and
            // directories stay. A change made outside a run still sets the state to -2.
            changed = setBrandingIdLocked(bid, false);
        }

        if (changed && (listener != null)) {
            listener.onBrandingIdChanged(bid);
        }
    }

    @Override
    public void onProvision(final JSONObject jo, final JSONObject undo) {
        if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log2.debug(LOG_TAG, "onReceiveProvision(): json = " + jo);
        }

        final Context context = getContext();

        // Settings are saved first, then the listener is told, then undo is written to
        // provision_backup.txt. That write overwrites any earlier backup so that restoreBackups
        // can apply it later; a failed write is only logged.
        saveSettings(context, jo, LegacyPreferences.getString(context, "provision_storage",
                Defaults.Provision.STORAGE_NAME), undo);

        if (listener != null) {
            listener.onProvision(jo, undo);
        }

        if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log2.debug(LOG_TAG, "onReceiveProvision(): backup = " + undo);
        }

        try {
            writeJsonFile(undo, new File(context.getFilesDir() + File.separator + "provision_backup.txt"));

        } catch (final Exception e) {
            Log2.warn(LOG_TAG, "onReceiveProvision()", e);
        }
    }

    @Override
    public void onConfiguration(final JSONObject jo, final JSONObject undo) {
        if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log2.debug(LOG_TAG, "onReceiveConfiguration(): json = " + jo);
        }

        final Context context = getContext();

        // Same order as onProvision, with config_backup.txt as the backup file.
        saveSettings(context, jo, LegacyPreferences.getString(context, "cfg_storage",
                "legacy.config_manager"), undo);

        if (listener != null) {
            listener.onConfiguration(jo, undo);
        }

        if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log2.debug(LOG_TAG, "onReceiveConfiguration(): backup = " + undo);
        }

        try {
            writeJsonFile(undo, new File(context.getFilesDir() + File.separator + "config_backup.txt"));

        } catch (final Exception e) {
            Log2.warn(LOG_TAG, "onReceiveConfiguration()", e);
        }
    }

    @Override
    public void onGeneralInfo(final JSONObject jo, final JSONObject undo) {
        if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log2.debug(LOG_TAG, "onReceiveGeneralInfo(): json = " + jo);
        }

        final Context context = getContext();

        // Same order as onProvision, with general_backup.txt as the backup file.
        saveSettings(context, jo, LegacyPreferences.getString(context, "gen_storage",
                "legacy.config_manager"), undo);

        if (listener != null) {
            listener.onGeneralInfo(jo, undo);
        }

        if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log2.debug(LOG_TAG, "onReceiveGeneralInfo(): backup = " + undo);
        }

        try {
            writeJsonFile(undo, new File(context.getFilesDir() + File.separator + "general_backup.txt"));

        } catch (final Exception e) {
            Log2.warn(LOG_TAG, "onReceiveGeneralInfo()", e);
        }
    }

    @Override
    public void onRequestHeaders(final Map<String, String> headers) {
        // This forwarder and the next one hand the listener the header and parameter maps the
        // request fills, so it can change them in place.
        if (listener != null) {
            listener.onRequestHeaders(headers);
        }
    }

    @Override
    public void onRequestParams(final Map<String, Object> params) {
        if (listener != null) {
            listener.onRequestParams(params);
        }
    }

    @Override
    public void onHeadersChanged(final Map<String, String> headers) {
        if (listener != null) {
            listener.onHeadersChanged(headers);
        }
    }

    @Override
    public void onParamsChanged(final Map<String, Object> params) {
        if (listener != null) {
            listener.onParamsChanged(params);
        }
    }

    @Override
    public void onBrandingError(final String message) {
        if (listener != null) {
            listener.onBrandingError(message);
        }
    }

    @Override
    public void onDirectoryLoaded(final String dir) {
        // Settings from earlier content are rolled back first. Applying the new files then writes
        // fresh backup files, each starting from an empty undo object.
        restoreBackups();

        // listFiles returns null for a missing or non-directory path, and then the code goes
        // straight to the listener.
        final File[] files = new File(dir).listFiles();

        if (files != null) {
            for (final File file : files) {
                // Names are lowercased with Locale.US, so matching ignores case and does not
                // depend on the device locale. Other files are ignored, and a file that fails is
                // logged without stopping the rest.
                final String name = file.getName().toLowerCase(Locale.US);

                try {
                    if ("config_info.txt".equals(name)) {
                        onConfiguration(readJsonFile(file), new JSONObject());

                    } else if ("provision_info.txt".equals(name)) {
                        onProvision(readJsonFile(file), new JSONObject());

                    } else if ("general_info.txt".equals(name)) {
                        onGeneralInfo(readJsonFile(file), new JSONObject());
                    }

                } catch (final Exception e) {
                    if (Log2.isLoggable(LOG_TAG, Log.WARN)) {
                        Log2.warn(LOG_TAG, "Handling content: " + name, e);
                    }
                }
            }
        }

        if (listener != null) {
            listener.onDirectoryLoaded(dir);
        }
    }

    @Override
    public void reload() {
        final Context context = getContext();

        synchronized (lock) {
            // The state is recomputed from stored versions. It is 0 when the primary version
            // equals the product version and secondary branding is either off or also current;
            // otherwise it is -2. With product 5.0, content 5.0, secondary on and secondary 4.9,
            // the state is -2. notifyAll then releases start and setBrandingId if they are waiting
            // on -1.
            state = -2;

            final String fullVersion = ProductInfo.getString(context, "product_fullVersion");
            final String contentVersion = LegacyPreferences.getString(context, "content_version", null);

            if (fullVersion.equals(contentVersion)) {
                if (LegacyPreferences.getBoolean(context, "secondary_branding", true)) {
                    final String secondaryContentVersion = LegacyPreferences.getString(context,
                            "secondary_version", null);

                    if (fullVersion.equals(secondaryContentVersion)) {
                        state = 0;
                    }
                } else {
                    state = 0;
                }
            }

            lock.notifyAll();
        }

        super.reload();
    }

    @Override
    public void onFinishInflate() {
        // nothing
    }

}
