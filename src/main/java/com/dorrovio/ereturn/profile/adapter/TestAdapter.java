package com.dorrovio.ereturn.profile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorrovio.ereturn.util.DataBaseHelper;

/**
 * Reads the province, city and county tables of DataBaseHelper.
 */
public class TestAdapter {
    private DataBaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public TestAdapter(Context context) {
        mDbHelper = new DataBaseHelper(context);
    }

    public void createDatabase() {
        mDbHelper.createDataBase();
    }

    public void open() {
        mDb = mDbHelper.getReadableDatabase();
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * All rows of the table when parentCode is null, else the children of parentCode, in file order.
     * The table name comes only from the callers' fixed names.
     */
    public Cursor getData(String table, String parentCode) {
        if (parentCode == null) {
            return mDb.query(table, null, null, null, null, null, "_id");
        }
        return mDb.query(table, null, "parentCode = ?", new String[]{parentCode}, null, null, "_id");
    }
}
