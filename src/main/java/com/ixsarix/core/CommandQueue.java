/*
 * Keeps a process-wide queue of visited URLs in StateManager storage and later sends them to the
 * server as one joined command. enqueue only appends to storage. flushAcked reads the stored list
 * back, joins it, builds the request URL through ServerInterface and posts it with the
 * NetworkRequester made in the constructor. The singleton from getInstance owns that requester and
 * storage handle, so every caller shares one queue.
 */
package com.ixsarix.core;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.CommandFormatter;
import com.zenrivio.commandService.NetworkRequester;
import com.zenrivio.commandService.ServerInterface;
import com.zenrivio.wsstorage.StateManager;

import java.util.Iterator;
import java.util.Vector;

public class CommandQueue {
    private static CommandQueue instance = null;
    private static String TAG = "CommandQueue";
    private NetworkRequester commandQueue;
    private Context appContext;
    private StateManager storage = null;

    /**
     * Private so that getInstance is the only way to build the queue. The application context is
     * kept rather than the caller's context, so the singleton does not hold an activity.
     */
    private CommandQueue(Context context) {
        this.commandQueue = new NetworkRequester(context, new StateFlag());
        this.storage = StateManager.getInstance(context);
        this.appContext = context.getApplicationContext();
    }

    /**
     * Synchronized lazy singleton: only the first caller's context is used, and contexts passed on
     * later calls are ignored.
     */
    public static synchronized CommandQueue getInstance(Context context) {
        if (instance == null) {
            instance = new CommandQueue(context);
        }
        return instance;
    }

    public void enqueue(String url) {
        this.storage.addVisitedUrl(url);
        // The list is read back only to log its size.
        Vector<String> visitedURLs = this.storage.getVisitedUrls();
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Queue size = " + Integer.toString(visitedURLs.size()));
        }
    }

    /**
     * Sends all visited URLs as one request joined with CommandFormatter.appendCommand. Stored records
     * are cleared only after the post returns without throwing. On failure it returns false and
     * keeps them for a later retry.
     */
    public boolean flushAcked() {
        // Emptiness is judged by StateManager.isLocationDataEmpty; returning true here sends
        // nothing and leaves storage as it is.
        if (this.storage.isLocationDataEmpty()) {
            Log2.debug(TAG, "Command queue is empty");
            return true;
        }
        Log2.debug(TAG, "Clearing the ACK queue");
        String commands = "";
        Iterator it = this.storage.getVisitedUrls().iterator();
        while (it.hasNext()) {
            commands = CommandFormatter.appendCommand(commands, it.next().toString());
        }
        // If joining gives an empty string, the stored records are discarded and true is returned,
        // so this queue is not kept for a retry.
        if (commands.equals("")) {
            Log2.error(TAG, "Commands are empty!!!!", new Exception());
            this.storage.clearStoredRecords();
            return true;
        }
        try {
            String requestUrl = ServerInterface.buildRequestUrl(this.appContext, commands, true);
            this.commandQueue.postRequest(requestUrl);
        } catch (Exception e) {
            Log2.error(TAG, "Clearing queue failed", e);
            return false;
        }
        // Reached only after postRequest returned normally.
        this.storage.clearStoredRecords();
        return true;
    }
}
