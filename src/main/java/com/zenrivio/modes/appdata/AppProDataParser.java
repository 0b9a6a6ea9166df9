package com.zenrivio.modes.appdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.modes.AppInfo;

import java.util.List;

/**
 * Store of the modes: one row per allowed app of a mode, keyed by the mode's fixed profile name,
 * with the title the user gave the mode and its lock flag (modestatus). A mode without apps keeps
 * one row with a blank package. The three modes exist from the start.
 */
public final class AppProDataParser {
    private static final String TABLE = "appprofile";
    private static final String[] PROFILES = {"Office", "Kids", "Guest"};
    private static SQLiteOpenHelper helper;

    private AppProDataParser() {
    }

    private static synchronized SQLiteDatabase db(Context context) {
        if (helper == null) {
            helper = new SQLiteOpenHelper(context.getApplicationContext(), "appprofile.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, profilename TEXT,"
                            + " customprofilename TEXT, packagename TEXT, appname TEXT, modestatus INTEGER)");
                    for (String profile : PROFILES) {
                        insert(db, profile, "", "", profile, 0);
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    private static void insert(SQLiteDatabase db, String profileName, String packageName, String appName,
                               String customProfileName, int protectedMode) {
        ContentValues values = new ContentValues();
        values.put("profilename", profileName);
        values.put("customprofilename", customProfileName);
        values.put("packagename", packageName);
        values.put("appname", appName);
        values.put("modestatus", protectedMode);
        db.insert(TABLE, null, values);
    }

    /** The apps of a mode, found by its profile name or its title. */
    public static Cursor retrieveAppData(Context context, String modeName) {
        return db(context).query(TABLE, new String[]{"packagename", "appname"},
                "profilename = ? COLLATE NOCASE OR customprofilename = ? COLLATE NOCASE",
                new String[]{modeName, modeName}, null, null, "_id");
    }

    /** One row per mode: profilename, customprofilename, modestatus. */
    public static Cursor retrieveModeData(Context context) {
        return db(context).rawQuery("SELECT profilename, MAX(customprofilename) AS customprofilename,"
                + " MAX(modestatus) AS modestatus FROM " + TABLE + " GROUP BY profilename ORDER BY MIN(_id)", null);
    }

    public static void deleteProfile(Context context, String profileName) {
        db(context).delete(TABLE, "profilename = ?", new String[]{profileName});
    }

    public static void insertAppData(Context context, String profileName, String packageName, String appName,
                                     int unusedFlag, int unusedOrder, String customProfileName, int protectedMode) {
        insert(db(context), profileName, packageName, appName, customProfileName, protectedMode);
    }

    public static void insertProfileData(Context context, String profileName, List<AppInfo> apps,
                                         String customProfileName, int protectedMode) {
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            for (AppInfo app : apps) {
                insert(db, profileName, app.getPackageName(), app.getAppName(), customProfileName, protectedMode);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Gives a mode a new title; false when another mode already has that name or title.
     */
    public static boolean updateModeName(Context context, String profileName, String customProfileName) {
        SQLiteDatabase db = db(context);
        Cursor taken = db.query(TABLE, new String[]{"_id"}, "profilename <> ? AND (profilename = ? COLLATE NOCASE"
                        + " OR customprofilename = ? COLLATE NOCASE)",
                new String[]{profileName, customProfileName, customProfileName}, null, null, null);
        try {
            if (taken.moveToFirst()) {
                return false;
            }
        } finally {
            taken.close();
        }
        ContentValues values = new ContentValues();
        values.put("customprofilename", customProfileName);
        return db.update(TABLE, values, "profilename = ?", new String[]{profileName}) > 0;
    }
}
