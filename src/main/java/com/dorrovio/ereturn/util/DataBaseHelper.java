/*
 * Builds district.db. onCreate makes three tables with identical columns, and createDataBase reads
 * the CSV asset once and inserts each row into the table chosen by its level, all in one
 * transaction. onUpgrade is empty, so raising DB_VERSION alone leaves existing tables as they are.
 */
package com.dorrovio.ereturn.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 省市县数据库：表 province、city、county，数据来自 assets/district.csv
 * （表头 level,code,name,parentCode；level 2 省，3 市，4 县）。
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "district.db";
    private static final int DB_VERSION = 1;
    /**
     * Indexed by level - 2.
     */
    private static final String[] TABLES = {"province", "city", "county"};

    /**
     * Kept so createDataBase can open the asset.
     */
    private Context context;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, "
                    + "countryCode TEXT, distId TEXT, level TEXT, name TEXT, parentCode TEXT, parentId TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Fills the tables from the asset when the province table is still empty.
     */
    public void createDataBase() {
        SQLiteDatabase db = getWritableDatabase();
        // A non-empty province table is taken to mean the load already happened, so later calls
        // read no file.
        if (DatabaseUtils.queryNumEntries(db, "province") > 0) {
            return;
        }
        // All inserts share one transaction: if reading throws IOException,
        // setTransactionSuccessful is skipped and endTransaction rolls every insert back, leaving
        // province empty so the next call loads again.
        db.beginTransaction();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("district.csv"), "UTF-8"))) {
            // Drops the header line.
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Limit -1 keeps trailing empty fields, so a row like "2,11,X," splits into four
                // fields with fields[3] empty instead of three, and fields[3] stays in range.
                String[] fields = line.split(",", -1);
                ContentValues values = new ContentValues();
                values.put("level", fields[0]);
                values.put("code", fields[1]);
                values.put("distId", fields[1]);
                values.put("name", fields[2]);
                values.put("parentCode", fields[3]);
                values.put("parentId", fields[3]);
                values.put("countryCode", "CN");
                // Level 2 goes to TABLES[0] (province), 3 to city, 4 to county; any other or
                // non-numeric level throws past the IOException catch, and the finally block still
                // ends the transaction without marking it successful.
                db.insert(TABLES[Integer.parseInt(fields[0]) - 2], null, values);
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
