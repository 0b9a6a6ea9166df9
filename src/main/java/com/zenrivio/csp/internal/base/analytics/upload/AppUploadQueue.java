/*
 * Keeps an in-memory, priority-ordered queue of app-id/event-type pairs that have stored analytics
 * events, so a scheduler can pick which pair to upload next. initialize loads the persisted
 * last-upload times and the distinct pairs from the event store. enqueueApps adds new pairs as
 * events arrive, updateFrequency refreshes their policy counts, and updateLastUploadTime records
 * an upload and rebuilds the queue from the store. getNextApp re-sorts only after one of those
 * calls has set shouldWakeUp, then returns the head without removing it. updateLastUploadTime,
 * updateFrequency, enqueueApps, getNextApp and reset do nothing until initialize has run, and
 * reset returns the queue to that state.
 */
package com.zenrivio.csp.internal.base.analytics.upload;

import android.content.Context;
import android.util.Pair;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.analytics.EventKey;
import com.zenrivio.csp.internal.base.analytics.EventRecord;
import com.zenrivio.csp.internal.base.analytics.PolicyResolver;
import com.zenrivio.csp.internal.base.analytics.store.EventStore;
import com.zenrivio.csp.internal.base.analytics.store.EventUploadStore;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class AppUploadQueue {

    private static final String TAG = AppUploadQueue.class.getSimpleName();
    /**
     * Static and fair, so one lock guards the queue of every instance and waiting threads acquire
     * it in arrival order; initialize does not take it.
     */
    private static ReentrantLock queueLock = new ReentrantLock(true);
    Context context;
    PolicyResolver policyStore;
    /**
     * Last upload time per pair in Unix seconds, loaded from EventUploadStore by initialize and
     * updated by storeLastUploadTime.
     */
    HashMap<EventKey, Long> lastUploadTimes;
    /**
     * Current queue contents; loadAppsFromDb replaces the list wholesale and getNextApp sorts it.
     */
    List<EventRecord> pendingApps;
    /**
     * Used as a set of the pairs in pendingApps, so enqueueApps adds each pair only once; lookups
     * depend on the equals and hashCode of EventKey.
     */
    HashMap<EventKey, Boolean> queuedKeys;
    AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set whenever the contents or priorities of the queue change, and cleared by getNextApp when
     * it re-sorts.
     */
    AtomicBoolean shouldWakeUp = new AtomicBoolean(false);

    public AppUploadQueue(Context context, PolicyResolver policyStore) {
        this.context = context;
        this.policyStore = policyStore;

        pendingApps = new ArrayList<EventRecord>();
        lastUploadTimes = new HashMap<EventKey, Long>();
        queuedKeys = new HashMap<EventKey, Boolean>();
    }

    /**
     * Returns the stored last upload time for the pair, or the current time if none is stored or
     * the stored value is more than five days (432000 seconds) ahead of now. Example: with now
     * 1000000 the cap is 1432000, so a stored 1500000 gives 1000000, while a stored 900000 is
     * returned as is.
     */
    private long getLastUploadTime(EventKey key) {
        long nextRunTime = 0;
        // get last upload time
        if (lastUploadTimes.containsKey(key)) {
            Long temp = lastUploadTimes.get(key);
            nextRunTime = temp.longValue();
            long currentMaxlastUploadTime =
                    DeviceUtils.getUnixTimeSeconds() + (5 * 24 * 60 * 60); //5 days ahead of current time

            if (nextRunTime > currentMaxlastUploadTime) {
                // a last upload time this far in the future is invalid, reset it to now
                nextRunTime = DeviceUtils.getUnixTimeSeconds();
            }
        } else {
            nextRunTime = DeviceUtils.getUnixTimeSeconds();
        }

        return nextRunTime;
    }

    /**
     * Updates the in-memory map and also persists the time, so initialize can reload it later.
     */
    private void storeLastUploadTime(EventKey key, long timestamp) {
        lastUploadTimes.put(key, timestamp);
        EventUploadStore store = new EventUploadStore(context);
        store.storeItem(key.getFirst(), key.getSecond(), timestamp);
    }

    /**
     * Rebuilds the queue from the distinct pairs in the event store, so pairs with no stored
     * events drop out, and rebuilds queuedKeys to match. Each record gets its last upload time,
     * and its policy count as priority; pairs with no policy keep priority 0. shouldWakeUp forces
     * a re-sort on the next getNextApp.
     */
    private void loadAppsFromDb() {
        LogManager.info(TAG, "populating apps from db");
        pendingApps.clear();
        queuedKeys.clear();
        pendingApps = readAppsFromDb();
        if (pendingApps != null) {
            for (EventRecord app : pendingApps) {
                EventKey key = newAppKey();
                key.setFirst(app.getId());
                key.setSecond(app.getName());
                queuedKeys.put(key, true);
                app.setTimestamp(getLastUploadTime(key));
                EventConfig config = policyStore.resolve(app.getId(), app.getName());
                if (config != null) {
                    app.setPriority(config.getCount());
                }
            }
            shouldWakeUp.set(true);
        }
    }

    public EventUploadStore createDbAccess(Context context) {
        return new EventUploadStore(context);
    }

    /**
     * Stores the current time as the last upload time of the app-eventtype and reloads the queue
     *
     * @param app
     */
    public void updateLastUploadTime(EventRecord app) {
        // Acts only on an initialized queue and on a record with a non-blank id and name; the
        // reload runs under the lock, so no enqueue can interleave with it.
        if (initialized.get() && app != null && DataUtils2.isNonBlank(app.getId()) && DataUtils2.isNonBlank(app.getName())) {
            queueLock.lock();
            try {
                LogManager.info(TAG, String.format("updating lastuploadtime for  appid:%s eventtype:%s", app.getId(), app.getName()));
                EventKey key = new EventKey();
                key.setFirst(app.getId());
                key.setSecond(app.getName());
                long lastUploadTime = DeviceUtils.getUnixTimeSeconds();
                storeLastUploadTime(key, lastUploadTime);
                // Reloading instead of editing the single record picks up the new time and also
                // drops pairs that no longer have stored events.
                loadAppsFromDb();
            } finally {
                queueLock.unlock();
            }
        }
    }

    public boolean initialize() {
        // The flag is set before loading, so a second call returns at once; the result is true in
        // every case.
        if (!initialized.get()) {
            initialized.set(true);
            EventUploadStore dummyStore = createDbAccess(context);
            // Replaces the map with all persisted pair times before loadAppsFromDb reads them.
            lastUploadTimes = dummyStore.getAllItems();
            loadAppsFromDb();
        }
        return true;
    }

    /**
     * Matches queued records by app id, ignoring case, and copies any changed policy count into
     * their priority. Returns true only if at least one priority changed, which also marks the
     * queue for re-sorting, and false when the queue is uninitialized or the id fails
     * DatabaseSetup.isValidLength.
     */
    public boolean updateFrequency(String appId) {
        boolean changed = false;
        if (initialized.get() && DatabaseSetup.isValidLength(appId)) {
            queueLock.lock();
            try {
                for (EventRecord event : pendingApps) {
                    if (event.getId().equalsIgnoreCase(appId)) {

                        EventConfig config = policyStore.resolve(appId, event.getName());
                        if (config != null && config.getCount() != event.getPriority()) {
                            LogManager.info(TAG, String.format("updating frequency for appid:%s eventtype:%s frequency:%d", appId, event.getName(), config.getCount()));
                            event.setPriority(config.getCount());
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    shouldWakeUp.set(true);
                }
                LogManager.info(TAG, "shouldwakeup scheduler is " + changed);
            } finally {
                queueLock.unlock();
            }
        }
        return changed;
    }

    /**
     * Adds one record for each unseen app-id/event-type pair in the list, with its last upload
     * time and policy count. Pairs already queued are skipped, including duplicates earlier in the
     * same list.
     */
    public boolean enqueueApps(ArrayList<AnalyticsEvent> events) {
        boolean ret = false;
        if (initialized.get() && events != null && !events.isEmpty()) {
            queueLock.lock();
            try {
                for (AnalyticsEvent currevent : events) {
                    //create a appid-eventtype key
                    EventKey key = new EventKey();
                    key.setFirst(currevent.getApplicationId());
                    key.setSecond(currevent.getEventType());

                    //check if it exist on the queue, if yes then do nothing
                    if (queuedKeys.containsKey(key)) {
                        continue;
                    }

                    EventRecord event = new EventRecord();
                    event.setId(key.getFirst());
                    event.setName(key.getSecond());

                    event.setTimestamp(getLastUploadTime(key));

                    //get frequency
                    EventConfig config = policyStore.resolve(key.getFirst(), key.getSecond());
                    if (config != null) {
                        event.setPriority(config.getCount());
                    }

                    LogManager.info(TAG, String.format("adding appid:%s eventtype:%s freq:%d to queue",
                            key.getFirst(), key.getSecond(), event.getPriority()));
                    //add it to the queue and remember its key so that it is not added again
                    pendingApps.add(event);
                    queuedKeys.put(key, true);
                    shouldWakeUp.set(true);
                    // The result turns true only for a newly added event whose isJsonFormat is
                    // false. Example: a new JSON event and a new non-JSON event give true; new
                    // JSON events alone give false, though they were still queued and shouldWakeUp
                    // was set.
                    ret = !currevent.isJsonFormat() ? true : ret;
                }
                LogManager.info(TAG, "shouldwakeup scheduler is" + ret);
            } finally {
                queueLock.unlock();
            }
        }
        return ret;
    }

    public EventStore createEventDb(Context context) {
        return new EventStore(context);
    }

    /**
     * Returns the app-eventtype pair at the head of the queue,
     * sorting the queue first if it has changed.
     *
     * @return
     */
    public EventRecord getNextApp() {
        EventRecord pickedApp = null;
        if (initialized.get()) {
            queueLock.lock();
            try {
                if (pendingApps.isEmpty()) {
                    LogManager.info(TAG, "no apps in queue for report event");
                } else {
                    // Sorting with EventRecord.COMPARATOR happens only after a change, so repeated
                    // calls on an unchanged queue skip it.
                    if (shouldWakeUp.get()) {
                        shouldWakeUp.set(false);
                        LogManager.info(TAG, "sorting apps-eventtype in queue count:" + pendingApps.size());
                        Collections.sort(pendingApps, EventRecord.COMPARATOR);
                    }
                    // The head stays in the queue; it changes only through a later re-sort or
                    // reload, such as the one in updateLastUploadTime.
                    pickedApp = pendingApps.get(0);
                    LogManager.info(TAG, String.format("next app to run is appid:%s eventtype:%s frequency:%d lastruntime:%d", pickedApp.getId(), pickedApp.getName(), pickedApp.getPriority(), pickedApp.getTimestamp()));
                }
            } finally {
                queueLock.unlock();
            }
        }
        return pickedApp;
    }

    /**
     * Reads app-eventtype from the db
     */
    public ArrayList<EventRecord> readAppsFromDb() {
        ArrayList<EventRecord> events = new ArrayList<EventRecord>();
        EventStore db = createEventDb(context);

        ArrayList<Pair<String, String>> appEvents = db.getUniqueAppIdEventTypes();
        if (appEvents != null) {
            for (Pair<String, String> item : appEvents) {
                EventRecord event = newApp();
                event.setId(item.first);
                event.setName(item.second);
                // loadAppsFromDb overwrites the timestamp with the pair's last upload time and,
                // when a policy exists, the priority with its count.
                event.setTimestamp(0); //zero last upload time for now
                event.setPriority(0); //zero default freq for now
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Clears the flag and all in-memory state under the lock; the persisted upload times stay in
     * EventUploadStore, so a later initialize restores them.
     */
    public void reset() {
        if (initialized.get()) {
            queueLock.lock();
            try {
                initialized.set(false);
                lastUploadTimes.clear();
                pendingApps.clear();
                queuedKeys.clear();
            } finally {
                queueLock.unlock();
            }
        }
    }

    /**
     * Like newApp, createDbAccess and createEventDb, this is a public factory that a subclass can
     * override to supply other instances.
     */
    public EventKey newAppKey() {
        return new EventKey();
    }

    public EventRecord newApp() {
        return new EventRecord();
    }

}
