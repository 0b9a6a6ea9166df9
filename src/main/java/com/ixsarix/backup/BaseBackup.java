package com.ixsarix.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.ServerInterface;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.BackupHashStore;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.BackupProgressListener;
import com.ixsarix.commands.DatapostCommand;
import com.ixsarix.core.StateFlag;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Base class for each data type based e.g., SMS backup, Contact Backup etc.
 */
public abstract class BaseBackup implements CommandListener {
    /**
     * Shared by all instances. It is raised when runBackup starts sending and lowered in its
     * finally block, clamped at zero, so isBackupRunning covers every data type.
     */
    static int backupCount = 0;
    public static enum BackupState {
        IDLE,
        GETTING_STATS,
        GOT_STATS,
        SENDING_DATA,
        FINISHED,
        CANCELLED,
        CANCELLING,
        NETWORK_ERROR};

    BackupState state = BackupState.IDLE;

    /**
     * Held weakly so a running backup does not keep the listener alive; every use must handle
     * get() returning null.
     */
    WeakReference<BackupProgressListener> uiListener = new WeakReference<BackupProgressListener>(null);
    ContentResolver resolver;
    Context appContext;
    boolean statsGathered;
    int newItemCount;
    public int processedCount;
    Hashtable<Integer, String> pendingItems;
    Hashtable<Integer, String> sentItems;
    BackupHashStore backupStore;
    protected long unsafeSimTime = 0L;
    StateFlag cancelToken;
    ServerInterface currentCommand;

    DataTypes dataType;
    int retryCount;
    int chunkSizeKb;

    /**
     * appContext must be set before reset(), which reads the chunk size through it.
     */
    protected BaseBackup(Context context, BackupProgressListener ccl) {
        appContext = context.getApplicationContext();
        backupStore = BackupHashStore.getInstance(context.getApplicationContext());
        reset();
        resolver = appContext.getContentResolver();
        setListener(ccl);
    }

    private String formatLastBackupDate(DataTypes dataT) {
        long lastBackupTime = 0;
        String dateStr = "";
        AppConfigStore myConfig = AppConfigStore.getInstance(appContext);
        switch (dataT) {
        case SMS:
            lastBackupTime = myConfig.getLastSmsBackupTime();
            break;
        case CALL_LOGS:
            lastBackupTime = myConfig.getLastCallLogsBackupTime();
            break;
        case CONTACTS:
            lastBackupTime = myConfig.getLastContactsBackupTime();
            break;
        }
        // Zero means no backup time was recorded, which includes data types not listed above.
        // getStatusText relies on the empty string to pick the no-backup text.
        if (lastBackupTime == 0) {
            return "";
        }
        dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(lastBackupTime);
        if (Tracer.isLoggable("BaseBackup", Log.DEBUG))
            Tracer.debug("BaseBackup", "Date String = " + dateStr);
        return dateStr;

    }
    
    /**
     * Contacts count on every device; SMS and call log times count only where the phone feature is
     * supported.
     */
    public static boolean hasBackupData(Context context) {
        AppConfigStore myConfig = AppConfigStore.getInstance(context);
        boolean isPhoneSupported = CommonPhoneUtils.isPhoneFeatureSupported(context);
        
        long lastSMSBackupTime = myConfig.getLastSmsBackupTime();
        long lastCallLogsBackupTime = myConfig.getLastCallLogsBackupTime();
        long lastContactsBackupTime = myConfig.getLastContactsBackupTime();
        if (lastContactsBackupTime > 0 
            || (isPhoneSupported && lastSMSBackupTime > 0) 
            || (isPhoneSupported && lastCallLogsBackupTime > 0))
            return true;
        else
            return false;
    }
    
    public static void refreshBackupFlag(Context context) {
        AppConfigStore myConfig = AppConfigStore.getInstance(context);
        boolean isContactsDisabled = (!WSFeatureConfig.EBackup_Contacts.isEnabled(context));
        boolean isSMSDisabled = (!WSFeatureConfig.EBackup_Sms.isEnabled(context));
        boolean isCallLogsDisabled = (!WSFeatureConfig.EBackup_CallLogs.isEnabled(context));

        long lastSMSBackupTime = myConfig.getLastSmsBackupTime();
        long lastCallLogsBackupTime = myConfig.getLastCallLogsBackupTime();
        long lastContactsBackupTime = myConfig.getLastContactsBackupTime();

        int backupSettingState = myConfig.getBackupSettingState();

        // State 2 drops to 1 unless one of the checks below finds a backup, and state 0 moves to 3
        // when one does. Other states are left alone.
        if (backupSettingState == 2) {
            if ((!isContactsDisabled && lastContactsBackupTime > 0) || (!isSMSDisabled && lastSMSBackupTime > 0)
                    || (!isCallLogsDisabled && lastCallLogsBackupTime > 0)) {
                // a backup exists, the state stays as it is
            } else {
                myConfig.setBackupSettingState(1);
            }
        } else if (backupSettingState == 0) {
            boolean hasBackup = (!isContactsDisabled && lastContactsBackupTime > 0)
                    || (!isSMSDisabled && lastSMSBackupTime > 0)
                    || (!isCallLogsDisabled && lastCallLogsBackupTime > 0);
            if (hasBackup)
                myConfig.setBackupSettingState(3);

        }
    }

    /**
     * Only SMS, call logs and contacts store a time and move the setting state to 3; other types
     * record nothing.
     */
    private void recordBackupTime(DataTypes dataT) {
        long currentTime = new Date().getTime();
        AppConfigStore myConfig = AppConfigStore.getInstance(appContext);
        switch (dataT) {
        case SMS: {
            myConfig.setLastSmsBackupTime(currentTime);
            updateLastBackupState();
            break;
        }
        case CALL_LOGS:
            myConfig.setLastCallLogsBackupTime(currentTime);
            updateLastBackupState();
            break;
        case CONTACTS:
            myConfig.setLastContactsBackupTime(currentTime);
            updateLastBackupState();
            break;
        }
    }

    public static boolean isBackupRunning() {
        return (backupCount > 0);
    }

    /**
     * The result is passed as the last argument of DatapostCommand.send. While
     * BackupManager.isDc() is true it is always false.
     */
    private boolean isNetworkAllowed() {
        boolean isAllowed = StateManager.getInstance(appContext).isEnableOnWifiOnly();
        if (BackupManager.isDc())
            isAllowed = false;
        return isAllowed;
    }

    private void showFinishedNotification() {
        String biMessage;

        if (newItemCount == 0) {
            // Return if there was no data
            return;
        }
        int baseId = appContext.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_backup_progress_prior);

        String nouns[] = new String[2];
        nouns[0] = Integer.toString(processedCount);
        nouns[1] = dataType.getItemName(appContext, processedCount);

        biMessage = appContext.getString(ResourceIds.StringRes.ws_backup_manual_finished_ntf);
        biMessage = StringFormatter.format(biMessage, nouns);

        String nouns2[] = new String[1];
        nouns2[0] = AppConfigStore.getInstance(appContext).getDisplayName();

        biMessage = StringFormatter.format(biMessage, nouns2);
        NotificationTray.getInstance(appContext).addTicker(baseId, biMessage);
    }

    private void refreshStatus() {
        BackupManager.getInstance(appContext, null).setEnrollmentData();
    }

    private void updateLastBackupState() {
        AppConfigStore myConfig = AppConfigStore.getInstance(appContext);
        if (myConfig.getBackupSettingState() != 3)
            myConfig.setBackupSettingState(3);
        BackupManager.getInstance(appContext, null).setEnrollmentData();
    }

    private void revertPendingState() {
        AppConfigStore myConfig = AppConfigStore.getInstance(appContext);
        if (myConfig.getBackupSettingState() == 2)
            myConfig.setBackupSettingState(1);
    }

    public abstract String getItemPayload(int recordId);


    /**
     * Maps progress onto the start..end band of a 0..100 scale. Example: progress 3 of total 10 in
     * band 50..100 gives 3 * 5 + 50 = 65.
     */
    public void updateProgress(int progress, int total, int start, int end) {
        BackupProgressListener ccl = uiListener.get();
        if (ccl != null) {
            int totalProv = end - start;
            float percent = ((float) totalProv / total);
            ccl.updateProgress(dataType, (int) (progress * percent + start), 100);
        }
    }

    protected void setListener(BackupProgressListener ccl) {
        uiListener = new WeakReference<BackupProgressListener>(ccl);
    }

    abstract int toLocalId(int remoteId);

    boolean responseReceived = false;

    /**
     * Works in two phases. A call before stats are gathered, or after FINISHED, only runs
     * loadNewItems and returns, so the caller must call again to send. Synchronized, so one run
     * per instance at a time.
     */
    synchronized public void runBackup(boolean isAppShown) {
        responseReceived = false;

        if (Tracer.isLoggable("BaseBackup", Log.DEBUG))
            Tracer.debug("BaseBackup", "Backing up data for " + dataType + ". " + pendingItems.size()
                    + " new were found.");
        if (!statsGathered || (state == BackupState.FINISHED)) {
            loadNewItems();
            return;
        }

        if (pendingItems.size() == 0) {
            // Having nothing new still counts as a completed backup and records the time.
            state = BackupState.FINISHED;

            recordBackupTime(dataType);
            notifyStateChanged();
            return;
        }
        state = BackupState.SENDING_DATA;
        notifyStateChanged();

        // Iterates over a copy because onResponse removes acknowledged items from pendingItems
        // while this loop is running.
        Hashtable<Integer, String> backupItems = (Hashtable<Integer, String>) pendingItems.clone();

        backupCount++;
        if (Tracer.isLoggable("BaseBackup", Log.DEBUG)) {
            Tracer.debug("BaseBackup", "mBackupCount " + backupCount);
        }
        refreshStatus();
        Integer sentCount = 0;
        int totalItemCount = backupItems.size();
        processedCount = 0;
        cancelToken.disable();
        try {
            // The progress total is twice the item count. The loop advances one step per item and
            // waitForResponse adds steps while a chunk is in flight, all within the 50..100 band
            // that follows stat gathering at 0..50.
            updateProgress(0, totalItemCount * 2, 50, 100);
            CommandListener callback = this;
            int sizeToSend = 0;

            DatapostCommand datapostCommand = (DatapostCommand) CommandManager.getInstance(appContext).createCommand(Commands.DATAPOST
                    .toString());
            // The records' type, as the restore's "dataget" names the type it asks for.
            datapostCommand.setKeyValue("t", Integer.toString(dataType.mnType));
            Enumeration<Integer> keys = backupItems.keys();

            if(WSConfigManager.isRestrictedCountry(appContext))
                unsafeSimTime = AppConfigStore.getInstance(appContext).getUnsafeSimInsertedTime();
            else
                unsafeSimTime = 0L;
            
            if (Tracer.isLoggable("BaseBackup", Log.DEBUG))
                Tracer.debug("BaseBackup", "UnsafeSIMInsertedTime  for " + dataType + ". " + unsafeSimTime);
            
            while (keys.hasMoreElements() && !cancelToken.isEnabled()) {
                Integer key = keys.nextElement();
                ++sentCount;
                updateProgress(sentCount, totalItemCount * 2, 50, 100);
                String currentData = getItemPayload(key);

                if (currentData == null) {
                    continue;
                }

                // The length is in bytes of the default charset. A chunk is sent before any item
                // that would push it past chunkSizeKb * 1024 bytes, so 64 gives 65536. An item
                // larger than that still goes out alone as its own chunk. With chunkSizeKb 0 a
                // send happens before every item.
                int dataLen = currentData.getBytes().length;
                if (sizeToSend + dataLen > chunkSizeKb * 1024) {
                    // The chunk is full: send it and wait for the reply
                    responseReceived = false;

                    int count = ConfigManager.getInstance(appContext).getRetryCount();
                    boolean network = isNetworkAllowed();
                    currentCommand = datapostCommand.send(false, 0, count, cancelToken, callback, -1,
                            network);

                    // Returning here still runs the finally block, which notifies the listener and
                    // lowers backupCount. Items not yet acknowledged stay in pendingItems.
                    if ( ! waitForResponse(sentCount, sentCount * 2, totalItemCount * 2))
                        return;
                    
                    datapostCommand.clearData();
                    sizeToSend = 0;
                }
                sizeToSend += dataLen;
                datapostCommand.addData(currentData.getBytes());
            }

            // On cancel the last partial chunk is not sent and setting state 2 reverts to 1.
            if (cancelToken.isEnabled()) {
                revertPendingState();
                return;
            }

            // Cleared before sending so that a reply arriving quickly is not overwritten
            // afterwards.
            responseReceived = false;
            // Send the remaining data
            int count = ConfigManager.getInstance(appContext).getRetryCount();
            boolean network = isNetworkAllowed();
            currentCommand = datapostCommand.send(false, 0, count, cancelToken, callback, -1,
                    network);

            if ( ! waitForResponse(sentCount, sentCount * 2, totalItemCount * 2))
                return;
                
            state = BackupState.FINISHED;
            recordBackupTime(dataType);
            // The finished notification needs both a live listener and the app shown.
            if (uiListener.get() != null && isAppShown) {
                showFinishedNotification();
            }
        } catch (Exception e) {
            Tracer.debug("BaseBackup", "", e);
        } finally {
            // CANCELLING becomes CANCELLED here. NETWORK_ERROR and FINISHED are kept for the
            // listener.
            if (state == BackupState.CANCELLING)
                state = BackupState.CANCELLED;
            notifyStateChanged();
            backupCount--;
            if (backupCount < 0) {
                backupCount = 0;
            }
            refreshStatus();
            if (Tracer.isLoggable("BaseBackup", Log.DEBUG)) {
                Tracer.debug("BaseBackup", "mBackupCount " + backupCount);
            }
        }
    }


    @Override
    public void onError(Command[] args, int err) {
        // While cancelling, any error only releases the waiting thread.
        if (state == BackupState.CANCELLED || state == BackupState.CANCELLING ) {
            // Cancelled by the user: the error only ends the wait
            responseReceived = true;
            return; 
        }
        // NO_ERROR leaves responseReceived false, so the wait goes on until onResponse.
        if (err != NetworkError.NO_ERROR.ordinal()) {
            state = BackupState.NETWORK_ERROR;
            responseReceived = true;
        }
    }

    @Override
    public void onResponse(Command[] arg0, String serverResponse) {
        if (state == BackupState.CANCELLED || state == BackupState.CANCELLING ) {
            // Cancelled by the user: the response only ends the wait
            responseReceived = true;
            return; 
        }
        boolean ok;
        int id;
        int seqnum;
        // Each CR/LF-separated line needs exactly four comma-separated fields. The second is the
        // remote sequence number and the third is 1 when the item was accepted; the first and
        // fourth are ignored. Other lines are skipped, and a line that fails to parse is logged
        // without stopping the rest.
        StringTokenizer responses = new StringTokenizer(serverResponse,"\r\n");
        while(responses.hasMoreTokens()) {
            String response = responses.nextToken();
            StringTokenizer parts;
            try {
                parts = new StringTokenizer(response, ",");
                if (parts.countTokens() != 4)
                {
                    continue;
                }
                parts.nextToken();
                seqnum = Integer.parseInt(parts.nextToken());
                ok = Integer.parseInt(parts.nextToken()) == 1;
                Integer.parseInt(parts.nextToken());
                if ( ok ) {
                    processedCount++;
                    id = toLocalId(seqnum);
                    // An id not in pendingItems makes data null and throws; the outer catch then
                    // skips that line.
                    String data = pendingItems.get(new Integer(id));
                    // A "parse:" payload, with those 6 characters stripped, carries "||"-separated
                    // id::hash pairs, each stored under its own id, and a malformed pair is logged
                    // and skipped. Any other payload is stored whole under the local id.
                    if ( data.startsWith("parse:")) {
                    	try {
    	                	String dataArr[] = data.substring(6).split("\\|\\|");
    			             // Each entry is an id::hash pair
    			                if(dataArr.length > 0){
    			                	for(int i=0; i< dataArr.length ; i++){
    			                		String dataArrTemp[] = dataArr[i].split("::");
    			                		if(dataArrTemp.length == 2){
    			                			backupStore.put(Integer.parseInt(dataArrTemp[0]), dataType.mnType, dataArrTemp[1]);
    			                		}else {
    			                        	Tracer.debug("BaseBackup", "Incomplete HASH information found");
    			                        }
    			                	}
    			                }
                    	} catch (Exception e) {
                    		Tracer.error("BaseBackup", "Error in parsing hash for contacts 2", e);
    	                }
                    } else {
                    	backupStore.put(id, dataType.mnType, data);
                    }
                    // Moving the item out of pendingItems means a later run resends only
                    // unacknowledged items. The network error text counts only those.
                    sentItems.put(new Integer(id), data);
                    pendingItems.remove(new Integer(id));
                }
            } catch (Exception e) {
                if (Tracer.isLoggable("BaseBackup", Log.ERROR)) {
                    Tracer.error("BaseBackup", "Exception in parsing server data " +response, e);
                }
            }
        }
        // Set after all store updates, so the waiting loop resumes only once this reply is
        // processed. Unparsable replies still end the wait.
        responseReceived = true;
    }

    public boolean isIdle() {
        return (state == BackupState.IDLE
                || state == BackupState.CANCELLED || state == BackupState.FINISHED || state == BackupState.NETWORK_ERROR);
    }

    /**
     * Polls every 500 ms with no timeout until a callback sets responseReceived, and interrupts
     * are ignored. Progress advances one step per poll while sentCount is at most 90% of
     * totalItemCount. Called with 10 and 20, it shows steps 10 to 18, then jumps to 20 once the
     * reply arrives. sentCount is incremented only locally.
     */
    protected boolean waitForResponse(Integer sentCount, int totalItemCount, int progressTotal) {
        while ( ! responseReceived ) {
            if ( sentCount <= totalItemCount - totalItemCount * 0.10 && state != BackupState.CANCELLING) {
                updateProgress(sentCount, progressTotal, 50, 100);
                ++sentCount;
            }
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
        // Any reply clears the BackupManager Dc flag, so isNetworkAllowed stops forcing false for
        // later chunks.
        BackupManager.setDc(false);
        Tracer.debug("BaseBackup", "Temp data network invalided");
        // Complete the progress
        updateProgress(totalItemCount, progressTotal, 50, 100);
        // False, on a network error or a cancel in progress, makes runBackup stop.
        if ( state == BackupState.NETWORK_ERROR || state == BackupState.CANCELLING) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Also replaces the cancel token, so an earlier cancel does not carry over. An unreadable
     * chunk-size setting leaves chunkSizeKb at 0.
     */
    public void reset() {
        state = BackupState.IDLE;
        pendingItems = new Hashtable<Integer, String>(20);
        sentItems = new Hashtable<Integer, String>(20);
        statsGathered = false;
        retryCount = 0;
        try {
            chunkSizeKb = Integer.parseInt(ConfigManager.getInstance(appContext).getConfig(
                    ConfigManager.Configuration.FILE_CHUNK_SIZE_KB).getValue());
        } catch (Exception e) {
            chunkSizeKb = 0;
            Tracer.error("BaseBackup","",e);
        }
        processedCount = 0;
        newItemCount = 0;
        cancelToken = new StateFlag();
        currentCommand = null;
    }

    public void notifyStateChanged() {
        BackupProgressListener ccl = uiListener.get();
        if (ccl != null)
            ccl.refreshRow(dataType);
    }

    /**
     * Column 0 of the query must be the record id. A row becomes pending only when backupStore
     * holds no matching payload for that id and type, so unchanged records are not resent.
     * Progress uses the 0..50 band.
     */
    public void loadNewItems() {
        if (Tracer.isLoggable("BaseBackup", Log.DEBUG))
            Tracer.debug("BaseBackup", "Getting new data count for " + dataType);
        state = BackupState.GETTING_STATS;
        statsGathered = false;
        notifyStateChanged();
        Cursor cursor = resolver.query(dataType.mUri, dataType.mstrColsForHash, null, null, null);
        pendingItems.clear();
        cancelToken.disable();
        // A null cursor leaves pendingItems empty and newItemCount unchanged.
        if (cursor != null) {
            try {
                updateProgress(0, cursor.getCount(), 0, 50);
                if (cursor.moveToFirst()) {
                    do {
                        if (cancelToken.isEnabled()) {
                            break;
                        }
                        updateProgress(cursor.getPosition(), cursor.getCount(), 0, 50);
                        String calculatedPayload = dataType.buildPayload(appContext, cursor);
                        int id = cursor.getInt(0);

                        if (!backupStore.contains(id, dataType.mnType, calculatedPayload)) {
                            pendingItems.put(new Integer(id), calculatedPayload);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            newItemCount = pendingItems.size();
        }
        // A cancel during the scan leaves statsGathered false, so the next runBackup scans again.
        if (state == BackupState.CANCELLING)
            state = BackupState.CANCELLED;
        else {
            state = BackupState.GOT_STATS;
            statsGathered = true;
        }
        notifyStateChanged();
    }

    public int getReservedCount() {
        return 0;
    }

    /**
     * State becomes CANCELLING before the token is enabled, so callbacks arriving now take the
     * cancel path. cleanup is called on the command currently being sent.
     */
    public void cancelBackup() {
        if (isInProgress()) {
            state = BackupState.CANCELLING;
            cancelToken.enable();
            revertPendingState();
            if(currentCommand!=null)
                currentCommand.cleanup();
            notifyStateChanged();
        } else {
            Tracer.debug("BaseBackup", "tried to cancel when no progress bar should have been shown");
        }
    }

    public boolean isInProgress() {
        return (state == BackupState.GETTING_STATS
                || state == BackupState.GOT_STATS
                || state == BackupState.SENDING_DATA ||
                state == BackupState.CANCELLING);
    }

    public String getStatusText() {
        String statusText = "";
        String nouns[] = null;
        switch (state) {
        case IDLE: {
            String lastBackupStr = formatLastBackupDate(dataType);
            if (lastBackupStr.equals("")) {
                statusText = StringFormatter.format(appContext.getString(ResourceIds.StringRes.ws_backup_no_backup),
                        new String[]{dataType.getTypeName(appContext)});
            } else {
                nouns = new String[2];
                nouns[0] = dataType.getTypeName(appContext);
                nouns[1] = lastBackupStr;
                statusText = appContext.getString(ResourceIds.StringRes.ws_backup_lastdate);
                statusText = StringFormatter.format(statusText, nouns);
            }
            break;
        }
        case GETTING_STATS: {
            statusText = appContext.getString(ResourceIds.StringRes.ws_backup_getting_stats);
            statusText = StringFormatter.format(statusText, new String[]{dataType.getTypeName(appContext)});
            break;
        }
        case GOT_STATS: {
            nouns = new String[2];
            nouns[0] = Integer.toString(pendingItems.size());
            nouns[1] = dataType.getItemName(appContext,pendingItems.size());
            statusText = appContext.getString(ResourceIds.StringRes.ws_backup_got_stats);
            statusText = StringFormatter.format(statusText, nouns);
            break;
        }
        case CANCELLED: {
            if (statsGathered) {
                statusText = appContext.getString(ResourceIds.StringRes.ws_backup_cancelled_with_stats);
                nouns = new String[3];
                nouns[0] = Integer.toString(processedCount);
                nouns[1] = Integer.toString(newItemCount);
                nouns[2] = dataType.getItemName(appContext, processedCount);
                statusText = StringFormatter.format(statusText, nouns);
            } else {
                statusText = appContext.getString(ResourceIds.StringRes.ws_backup_cancelled_without_stats);
            }
            break;
        }
        case CANCELLING: {
            statusText = appContext.getString(ResourceIds.StringRes.ws_backup_cancelling);
            break;
        }
        case SENDING_DATA: {
            nouns = new String[2];
            nouns[0] = Integer.toString(newItemCount);
            nouns[1] = dataType.getItemName(appContext, newItemCount);
            statusText = appContext.getString(ResourceIds.StringRes.ws_backup_sending_data);
            statusText = StringFormatter.format(statusText, nouns);
            break;
        }
        case FINISHED: {
            // Types not listed leave the text empty.
            if (newItemCount == 0) {
                switch (dataType) {
                case SMS: {
                    statusText = appContext.getString(ResourceIds.StringRes.ws_backup_no_messages_to_backup);
                    break;
                }
                case CALL_LOGS: {
                    statusText = appContext.getString(ResourceIds.StringRes.ws_backup_no_calllog_to_backup);
                    break;
                }
                case CONTACTS:
                case CONTACTS2: {
                    statusText = appContext.getString(ResourceIds.StringRes.ws_backup_no_contacts_to_backup);
                    break;
                }
                case APPTS: {
                    statusText = appContext.getString(ResourceIds.StringRes.ws_backup_no_appointments_to_backup);
                    break;
                }
                case PHOTOS:
                case PHOTOS_MC: {
                    statusText = appContext.getString(ResourceIds.StringRes.ws_backup_no_photos_to_backup);
                    break;
                }
                case VIDEOS:
                case VIDEOS_MC: {
                    statusText = appContext.getString(ResourceIds.StringRes.ws_backup_no_videos_to_backup);
                    break;
                }
                default:
                    break;
                }

            } else {
                statusText = appContext.getString(ResourceIds.StringRes.ws_backup_finished);
                nouns = new String[2];
                nouns[0] = Integer.toString(processedCount);
                nouns[1] = dataType.getItemName(appContext, processedCount);
                statusText = StringFormatter.format(statusText, nouns);
            }
            break;
        }
        case NETWORK_ERROR: {
            nouns = new String[2];
            nouns[0] = Integer.toString(pendingItems.size());
            nouns[1] = dataType.getItemName(appContext, pendingItems.size());
            statusText = appContext.getString(ResourceIds.StringRes.ws_backup_network_error);
            statusText = StringFormatter.format(statusText, nouns);
            break;
        }
        }
        return statusText;
    }



    public void clearBackupRecords() {
        backupStore.clear(dataType.mnType);
    }

    public boolean isCancelled() {
        return state == BackupState.CANCELLED;
    }

    public BackupState getState() {
        return state;
    }
    
    public int getNewItemCount() {
        return newItemCount;
    }

}
