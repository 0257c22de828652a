/*
 * Wraps one writable connection to the sysplace table, opened in the constructor and held until
 * closeDB. It supports a transactional batch insert, an update of text columns by iid, a delete of
 * every row from a given iid upward, and reads driven by caller-supplied SQL that are mapped into
 * SysPlace objects. Callers should call closeDB once after their last use, because every other
 * method goes through the same connection.
 */
package cn.welrotia.www.emsdepot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
    private DBHelper helper;
    private SQLiteDatabase db;

    public DBManager(Context context) {
        helper = new DBHelper(context);
        // The first call creates the file or upgrades it through DBHelper, and it throws if the
        // database cannot be opened.
        db = helper.getWritableDatabase();
    }

    public void addSysPlace(List<SysPlace> places) {
        // One transaction makes the batch all-or-nothing. If any insert throws, for example on a
        // duplicate iid primary key, setTransactionSuccessful is skipped and endTransaction rolls
        // back every row.
        db.beginTransaction();

        try {
            for(SysPlace place : places)
            {
                // The array order must match the sysplace column order: iid, area, type, code,
                // scan, name, namee, zipcode, c2, c3.
                db.execSQL("INSERT INTO sysplace VALUES(?,?,?,?,?,?,?,?,?,?)", new Object[] { place.iID,place.iArea,place.iType,place.sCode,place.sScan,place.sName,place.sNameE,place.sZipCode,place.sC2,place.sC3});
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateSysPlace(SysPlace place) {
        // Only the text columns are written, so area and type keep their stored values.
        ContentValues cv = new ContentValues();
        cv.put("name", place.sName);
        cv.put("code",place.sCode);
        cv.put("scan",place.sScan);
        cv.put("name", place.sName);
        cv.put("namee",place.sNameE);
        cv.put("zipcode", place.sZipCode);
        cv.put("c2", place.sC2);
        cv.put("c3",place.sC3);
        // The row is matched by iid. If no row has that iid, nothing changes and no error is
        // raised, since the returned row count is ignored.
        db.update("sysplace", cv, "iid = ?", new String[] { String.valueOf(place.iID) });
    }

    public void deleteOldSysPlace(SysPlace place) {
            // This removes every row whose iid is at or above place.iID, not just that row. For
            // example, iID 50 deletes rows 50, 51, 52 and onward.
            db.delete("sysplace", "iid >= ?", new String[] { String.valueOf(place.iID) });
    }

    /**
     * sQuery runs as raw SQL with no bind arguments, and it must return all ten sysplace columns
     * by name. A missing column gives getColumnIndex -1, and the getter then throws.
     */
    public List<SysPlace> querySysPlace(String sQuery) {
        ArrayList<SysPlace> places = new ArrayList<SysPlace>();
        Cursor c = queryTheSysPlaceCursor(sQuery);
        while (c.moveToNext()) {
            SysPlace place = new SysPlace();
            place.iID = c.getInt(c.getColumnIndex("iid"));
            place.iArea = c.getInt(c.getColumnIndex("area"));
            place.iType = c.getInt(c.getColumnIndex("type"));
            place.sCode = c.getString(c.getColumnIndex("code"));
            place.sScan = c.getString(c.getColumnIndex("scan"));
            place.sName = c.getString(c.getColumnIndex("name"));
            place.sNameE = c.getString(c.getColumnIndex("namee"));
            place.sZipCode = c.getString(c.getColumnIndex("zipcode"));
            place.sC2 = c.getString(c.getColumnIndex("c2"));
            place.sC3 = c.getString(c.getColumnIndex("c3"));

            places.add(place);
        }
        c.close();
        return places;
    }

    public Cursor queryTheSysPlaceCursor(String sQuery) {
        // The cursor is returned open, so the caller owns it and must close it.
        Cursor c = db.rawQuery(sQuery, null);
        return c;
    }

    public void closeDB() {
        // After this call the shared connection is closed, and any other method on this object
        // will fail.
        db.close();
    }
}
