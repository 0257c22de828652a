/*
 * Creates and opens the local SQLite file emsuser.db at schema version 1, holding the single
 * sysplace table that DBManager reads and writes. onCreate builds the table on first open, and
 * onUpgrade runs only when DATABASE_VERSION is raised above the stored version.
 */
package cn.welrotia.www.emsdepot;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "emsuser.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here matters because DBManager.addSysPlace inserts by position with ten
        // placeholders, not by column name.
        db.execSQL("CREATE TABLE IF NOT EXISTS sysplace" + "(iid INTEGER PRIMARY KEY, area INTEGER,type INTEGER,code VARCHAR,scan VARCHAR,name VARCHAR,namee VARCHAR,zipcode VARCHAR,c2 VARCHAR,c3 VARCHAR)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called by SQLiteOpenHelper only when the version on disk is lower than DATABASE_VERSION,
        // so with both at 1 it does not run.
        db.execSQL("ALTER TABLE sysplace ADD COLUMN other STRING");
    }
}
