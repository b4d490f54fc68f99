/*
 * Opens a SQLite file at a given path and looks up one column's value by matching another, as
 * selectData does to find a MAC for a scanned serial number. The constructor opens the file at
 * once through readDB. db and mContext are static, so every instance shares the database opened
 * last, and close acts on that one. selectData first checks the table through tabIsExist and
 * returns an empty string whenever no value is found.
 */
package jaldeza.com.hisi600.test.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

public class DBOpt {
    private static final String TAG = "MacDBOpt";

    private static SQLiteDatabase db = null;
    private static Context mContext = null;
    private String DB_PATH = "";

    public DBOpt(Context context,String dbpath) {
        mContext = context;
        DB_PATH = dbpath;
        readDB();
    }

    /**
     * Closes any previously opened shared database first; a file is opened only if it already
     * exists, and a missing path is just logged.
     */
    private void readDB() {
        Log.d(TAG, "open : " + DB_PATH);
        if (db != null) {
            db.close();
        }
        File dbFile = new File(DB_PATH);
        if (!dbFile.exists()) {
            Log.d(TAG, "File is not exists");
        } else {
            db = mContext.openOrCreateDatabase(dbFile.getAbsolutePath(), Context.MODE_PRIVATE, null);
        }
    }

    public void close() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Scans the whole table row by row, comparing scan_sn with the sn column and returning the mac
     * column of the first match; an exception during the scan, such as a null scan_sn, is printed
     * and yields the empty string.
     */
    public String selectData(String tab_name,String sn_column_name, String mac_column_name,String scan_sn) throws Exception {
        String mac_addr = "";
        if (!tabIsExist(db, tab_name)) {
            return mac_addr;
        }
        if (db == null) {
            Log.d(TAG, "db is null");
        } else {
            String sn="";
            Cursor cursor = null;
            try {
                Log.d(TAG, "to rawQuery the db >>>>>>>>>>>>>>> ");
                cursor = db.rawQuery("SELECT * FROM " + tab_name, null);
                if (cursor.moveToFirst()) {
                    do {
                        sn = cursor.getString(cursor.getColumnIndex(sn_column_name));
                        if (scan_sn.equals(sn)) {
                            Log.d(TAG, "find the specified sn:  " + scan_sn);
                            mac_addr = cursor.getString(cursor.getColumnIndex(mac_column_name));
                            return mac_addr;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This runs on the early return too, so the cursor is closed whether or not a
                // match was found.
                if (cursor != null) cursor.close();
            }
        }
        return mac_addr;
    }

    /**
     * Counts sqlite_master entries of type table with the trimmed name, bound as a parameter; a
     * null argument or any query error gives false.
     */
    public boolean tabIsExist(SQLiteDatabase db, String tabName) {
        boolean result = false;
        if (db == null || tabName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
            cursor = db.rawQuery(sql, new String[]{tabName.trim()});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        Log.d(TAG, "tabIsExist " + result);
        return result;
    }
}
