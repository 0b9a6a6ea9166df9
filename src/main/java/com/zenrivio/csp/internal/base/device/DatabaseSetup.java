/*
 * Upgrades and opens the SDK's category databases and reports whether the SDK is ready.
 * `initialize` runs maintenance first: an upgrade when the saved version code is lower than the
 * current one, then an integrity check. It then checks the environment, starts `CspManager` and
 * opens every category database. The upgrade either merges each already split category database or
 * moves the old single `csp.db` aside and merges it into all tables, and then saves the version
 * code through `SdkVersionPrefs`. The static `ready` flag holds the last start result and is also
 * cleared by `InstruConfig.syncInstruConfig` when the instrumentation setting changes.
 */
package com.zenrivio.csp.internal.base.device;

import android.content.Context;

import com.zenrivio.csp.core.CoreModule;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.Telemetry;
import com.zenrivio.csp.internal.base.database.CspDBFactory;
import com.zenrivio.csp.internal.base.database.DBCategory;
import com.zenrivio.csp.internal.base.database.DBTables;
import com.zenrivio.csp.internal.base.database.DatabaseUtils2;
import com.zenrivio.csp.internal.base.database.DbConnection;
import com.zenrivio.csp.internal.base.enrollment.context.CdcPropertyStore;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.io.File;
import java.util.List;

public class DatabaseSetup {

    private static final String tag = DatabaseSetup.class.getSimpleName();

    /**
     * Result of the last initialization.
     */
    public static boolean ready = false;
    /**
     * Holds whatever string `setSdkVersion` last stored; `setupDatabases` writes it under
     * `dbsetup_time` the first time setup completes.
     */
    public static String sdkVersion = "";

    /**
     * Returns the version name of the SDK.
     *
     * @return Version name of the SDK.
     */
    public static String getVersionName() {
        return CoreModule.module.getVersion();
    }

    /**
     * For each category, moves the live database file aside under its previous name, merges it
     * back into the category, then deletes the moved copy.
     */
    private static void mergeDatabases(Context context, Telemetry telemetry) {
        List<DBCategory> categories = DBTables.getAllCategories();
        for (DBCategory category : categories) {
            File dbFile = context.getDatabasePath(category.getDatabaseName());
            String destination = dbFile.getAbsolutePath();
            String source = DBTables.getPrevPath(category.getDatabaseName());
            // Builds the moved file's path by swapping the database name inside the live path, so
            // both files stay in the same database folder.
            source = destination.replace(category.getDatabaseName(), source);
            FileUtils.renameFile(destination, source);

            DatabaseUtils2.mergeCategory(context, source, category);
            telemetry.trackLog("Data has been merged from" + source + "to" + category, null);
            // Deletion comes only after `mergeCategory` has read the renamed file; doing it
            // earlier would lose the old data.
            FileUtils.deleteFile(source);
            LogManager.info(tag, source + " deleted successfully.");
            telemetry.trackLog(source + " deleted successfully.", null);
        }
    }

    private static void upgradeFromSource(Context ctx, String source, Telemetry telemetry) {
        String temp = DBTables.getPrevPath("csp.db");
        // `String.replace` swaps every occurrence of `csp.db` in the path for the temporary name
        // from `getPrevPath`.
        String dest = source.replace("csp.db",temp);

        FileUtils.renameFile(source,dest);
        telemetry.trackLog("Source db has been renamed from csp.db to " + temp, null);

        // Merges the renamed old database into all category tables before the temporary file is
        // deleted below.
        DatabaseUtils2.mergeAllTables(ctx,dest,telemetry);
        telemetry.trackLog("MergeToAllDBs successful. Deleting temp db", null);
        LogManager.debug(tag, "DB Upgrade Over. Deleting temp db");

        FileUtils.deleteFile(dest);
    }

    public static boolean initialize(Context context) {
        // Maintenance runs before the environment check, so upgrades and integrity checks happen
        // even when the environment is then refused.
        runDbMaintenance(context);

        if (!checkEnvironment(context)) {
            ready = false;
            return false;
        }
        // `setupDatabases` runs whatever `start` returned, but the caller sees only `ready`.
        ready = CspManager.getInstance(context).start();
        setupDatabases(context);

        return ready;
    }

    public static boolean isValidLength(String input) {
        // Accepts 1 to 64 characters; null and empty both give false.
        return input != null && !input.isEmpty() && input.length() <= 64;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static void setSdkVersion(String sdkVersion) {
        DatabaseSetup.sdkVersion = sdkVersion;
    }

    /**
     * Checks whether every category database exists and no SDK upgrade is pending.
     *
     * @return <code>true</code> if initialization succeeded, every category
     * database file exists and the saved SDK version is not lower than the
     * current version code; <code>false</code> otherwise.
     */
    public static boolean isUpgradeRequired(Context context) {
        boolean isUpgradeRequired;
        boolean allDbFilesExist = true;

        for (DBCategory category : DBTables.getAllCategories()) {
            File dbFile = context.getDatabasePath(category.getDatabaseName());
            // Checks every category; once a file is missing the result stays false.
            allDbFilesExist = allDbFilesExist && FileUtils.fileExists(context, dbFile);
        }

        isUpgradeRequired = ready && allDbFilesExist;

        if (isUpgradeRequired) {
            // This step runs only when `ready` is true and every file exists; it inverts the
            // upgrade check, so the method returns true only when no upgrade is pending.
            isUpgradeRequired = !SdkVersionPrefs.isSdkUpgradeNeeded(context);
        }

        return isUpgradeRequired;
    }

    /**
     * Returns the version code of the SDK.
     *
     * @return Version code of the SDK composed of major, minor, hotfix and
     *         build number.
     * In case of exception -1 will be returned.
     */
    public static int getVersionCode(Context context) {
        int versionCode;
        try {
            // Expects at least four dot-separated numeric parts; fewer parts or a non-number throw
            // and give -1.
            String[] nameTokens = getVersionName().split("\\.");
            int major = Integer.valueOf(nameTokens[0]);
            int minor = Integer.valueOf(nameTokens[1]);
            int hotfix = Integer.valueOf(nameTokens[2]);
            int build = Integer.valueOf(nameTokens[3]);

            versionCode = major * 1000 + minor * 100 + hotfix * 10 + build;

        } catch (Exception e) {
            // With -1, `isSdkUpgradeNeeded` compares the saved value against -1; the default saved
            // value of 0 is not lower, so no upgrade runs.
            versionCode = -1;
            LogManager.error("Constants", "Exception while forming version code for version name "
                                            + getVersionName() + ":" + e.getMessage());
        }
        return versionCode;
    }

    public static void setupDatabases(Context context) {
        List<DBCategory> tables = DBTables.getAllCategories();
        boolean ok;

        for (DBCategory tbl : tables) {
            DbConnection conn = CspDBFactory.getInstance().getDatabase(tbl);
            try {
                ok = conn.open(context, false);
            } finally {
                // The connection is released even when `open` throws; the exception then leaves
                // this method before any setup time is stored.
                conn.release();
            }
            if (!ok) {
                // Stop without recording the setup time if a database cannot be opened.
                return;
            }
        }

        CdcPropertyStore cdcPropertyStore = new CdcPropertyStore(context);
        String dbSetupTime = cdcPropertyStore.getProperty("dbsetup_time");
        if (dbSetupTime == null || dbSetupTime.isEmpty()) {
            // Written only when missing or empty, so later runs keep the first stored value.
            cdcPropertyStore.setProperty("dbsetup_time", getSdkVersion());
        }
    }

    private static boolean checkEnvironment(Context context) {
        // In test mode the name comes from the `env.cfg` file, otherwise from the manifest `env`
        // meta-data.
        String envName = EnvConfig.getEnvironment(context);
        CspManager mgr = CspManager.getInstance(context);
        boolean ok = mgr.isAllowed(envName);
        return ok;
    }

    private static void performIntegrityCheck(Context context) {
        LogManager.info(tag, "performDBIntegrityCheck() called");
        List<DBCategory> dbCategories = DBTables.getAllCategories();

        for (DBCategory dbCategory : dbCategories) {
            DbConnection dbConnection = CspDBFactory.getInstance().getDatabase(dbCategory);
            File dbFile = context.getDatabasePath(dbConnection.getCategoryName());

            // Categories whose file does not exist are skipped, so the check creates no new
            // databases.
            if (FileUtils.fileExists(context, dbFile)) {
                try {
                    dbConnection.open(context, true);
                    // The reset runs under the class lock, so two threads cannot reset databases
                    // at the same time through this method.
                    synchronized (DatabaseSetup.class) {
                        dbConnection.reset(context);
                    }
                } catch (Exception e) {
                    // Failures are logged per category, so one damaged database does not stop the
                    // others from being checked.
                    LogManager.error(tag, "Exception during DB integrity check of database : "
                                           + dbCategory.getDatabaseName() + ". Exception details :" + e.getMessage());
                } finally {
                    dbConnection.release();
                }
            }
        }
    }

    private static void runDbMaintenance(Context context) {
        // True when the saved version code is lower than the current one; see `SdkVersionPrefs`.
        boolean isDbUpgradeNeeded = SdkVersionPrefs.isSdkUpgradeNeeded(context);

        if (isDbUpgradeNeeded) {
            // Only runs when the saved SDK version is older than the current one.
            performDbUpgrade(context);
        }

        // Fix DB errors irrespective of any DB upgrade run or not.
        performIntegrityCheck(context);
    }

    private static void performDbUpgrade(Context context) {
        Telemetry telemetry = new Telemetry();

        try {
            telemetry.setEventContext("e4924ad0-c513-11e3-be43-ef8523d0c858",
                    "telemetry", "coreapi",
                    "CoreUtils.performDBUpdgrade");

            // An existing PP category file means the databases are already split, so those are
            // merged per category instead of reading `csp.db`.
            File dbFile = context.getDatabasePath(DBCategory.PP.getDatabaseName());
            if (FileUtils.fileExists(context, dbFile)) {
                LogManager.debug(tag, "New version detected with already split DB");
                telemetry.trackLog("New version detected with already split DB", null);

                mergeDatabases(context,telemetry);
            }
            else {
                dbFile = context.getDatabasePath("csp.db");

                if (FileUtils.fileExists(context, dbFile)) {
                    LogManager.debug(tag, "DB upgrade needed from csp.db in database folder");
                    telemetry.trackLog("DB upgrade needed from csp.db in database folder", null);

                    String dbPath = dbFile.getAbsolutePath();

                    if (dbPath != null) {
                        upgradeFromSource(context, dbPath, telemetry);
                    }
                } else {
                    // Last fallback: the old database in the app files folder;
                    // `deleteDatabaseFile` supplies the path to upgrade from, and null skips the
                    // upgrade.
                    dbFile = context.getFileStreamPath("csp.db");
                    if (FileUtils.fileExists(context, dbFile)) {
                        LogManager.debug(tag, "DB upgrade needed from csp.db in files folder");
                        telemetry.trackLog("DB upgrade needed from csp.db in files folder", null);

                        String dbPath = DatabaseUtils2.deleteDatabaseFile(context);

                        if (dbPath != null) {
                            upgradeFromSource(context, dbPath, telemetry);
                        }
                    }
                }
            }
            // Reached even when no old database was found, so the version is still recorded and
            // later starts skip the upgrade.
            LogManager.debug(tag, "DB upgrade successful");
            telemetry.trackLog("DB upgrade successful", null);

            CdcPropertyStore cdcPropertyStore = new CdcPropertyStore(context);
            // Records the upgrade time as Unix seconds.
            cdcPropertyStore.setProperty("dbupgrade_time", String.valueOf(DeviceUtils.getUnixTimeSeconds()));

            // Saving the current version code last means any exception above skips it, so the
            // upgrade is tried again on the next `initialize`.
            SdkVersionPrefs.setSdkVersion(context, DatabaseSetup.getVersionCode(context));
        } finally {
            // Queued telemetry is flushed even when the upgrade throws; the exception itself still
            // reaches `initialize`.
            telemetry.flush();
        }
    }
}
