/*
 * Opens the app's SQLite database at version 1 and creates the setting, vrachtbrief and rit tables
 * on first open, using the DDL strings each DAO provides.
 */
package com.welvanex.servicedigitaal.bulk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "SVDGBulk.db";
    public static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL(SettingDao.SQL_CREATE_TABLE);
        db.execSQL(VrachtbriefDao.SQL_CREATE_TABLE);
        db.execSQL(RitDao.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
