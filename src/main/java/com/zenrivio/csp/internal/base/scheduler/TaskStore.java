/*
 * Keeps the last execution time of each named task in the tb_tasks table and reads all of them
 * back as a name-to-time map. Both methods get a connection for the table's primary category, open
 * it with the stored context, and release it in finally whichever way the body exits. saveTask
 * lets one writer in at a time through a process-wide fair lock. It stores the time as decimal
 * text, tries an update first and inserts only when no row changed. loadTasks takes no lock and
 * parses that text back into a Long.
 */
package com.zenrivio.csp.internal.base.scheduler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class TaskStore {
    /**
     * Static, so every TaskStore instance shares one lock. Fairness grants queued writers the lock
     * in arrival order.
     */
    private static final ReentrantLock storeLock = new ReentrantLock(true);
    private Context context;

    public TaskStore(Context ctx) {
        context = ctx;
    }

    public ContentValues newValues() {
        return new ContentValues();
    }

    public DbConnection getDatabase(DBCategory category){
        return CspDBFactory.getInstance().getDatabase(category);
    }

    /**
     * Loads the last execution time of every stored task, keyed by task name.
     */
    public HashMap<String, Long> loadTasks() {
        HashMap<String, Long> mTasks = new HashMap<>();
        Cursor queryCursor = null;

        DbConnection mDataBase = getDatabase(DBTables.getPrimaryCategory("tb_tasks"));
        try {
            if (!mDataBase.open(context, true)) {
                LogManager.error("CspTaskStore", "Failed to open database for retrieving task");
                return mTasks;
            }
            queryCursor = mDataBase.query("SELECT name,lastExecution from tb_tasks",
                        null);

            // On an empty table moveToFirst is false, so an empty map is returned.
            if (queryCursor.moveToFirst()) {
                do {
                    // A lastExecution value that is not a valid long throws NumberFormatException,
                    // which is caught below. Rows read before it stay in the map and later rows
                    // are dropped. A repeated name keeps the later row's time.
                    mTasks.put(queryCursor.getString(0),
                            Long.valueOf(queryCursor.getString(1)));
                } while (queryCursor.moveToNext());
            }

        } catch (Exception eX) {
            // Failures are logged and whatever was collected so far is returned; nothing is thrown
            // to the caller.
            LogManager.error("CspTaskStore", "Exception in get : " + eX.getMessage());

        } finally {
            if (null != queryCursor && !queryCursor.isClosed()) {
                queryCursor.close();
            }

            // The early return after a failed open also passes through here, so release runs even
            // when open returned false.
            mDataBase.release();
        }

        return mTasks;
    }

    /**
     * Saves the last execution time of discrete task to database.
     *
     * @param taskName         name of the task
     * @param lastExecutionTime time of the last task execution
     * @return true if store is successful, false otherwise
     */
    public boolean saveTask(String taskName, long lastExecutionTime) {
        String lastExecutionStr = String.valueOf(lastExecutionTime);
        boolean bResult = false;

        // Taken before the connection is fetched and released last in finally, so a later writer
        // never sees a half-finished update-then-insert.
        storeLock.lock();
        DbConnection mDataBase = getDatabase(DBTables.getPrimaryCategory("tb_tasks"));
        try {
            if (!mDataBase.open(context, true)) {
                LogManager.error("CspTaskStore", "Failed to open database while storing tasks");
                return false;
            }

            // The name is checked only after the database opens, so an empty name still opens and
            // releases a connection.
            if (taskName == null || taskName.isEmpty()) {
                LogManager.error("CspTaskStore", "taskname passed to task store is empty");
                return false;
            }

            ContentValues values = newValues();
            values.put("name", taskName);
            values.put("lastExecution", lastExecutionStr);

            // The update's result is taken as the number of rows changed. The first save of "sync"
            // changes 0 rows and falls through to the insert, and later saves of "sync" overwrite
            // that row.
            long insertOrUpdate = mDataBase.update("tb_tasks", values,
                    "name=?", new String[]{taskName});

            if (insertOrUpdate <= 0) {
                insertOrUpdate = mDataBase.insert("tb_tasks", values);
            }

            // A positive result from either the update or the insert counts as success; anything
            // else leaves false.
            if (insertOrUpdate > 0) {
                bResult = true;
            }

        } catch (Exception eX) {
            LogManager.error("CspTaskStore", "Exception in Store : " + eX.getMessage());

        } finally {

            mDataBase.release();
            storeLock.unlock();
        }

        return bResult;
    }
}
