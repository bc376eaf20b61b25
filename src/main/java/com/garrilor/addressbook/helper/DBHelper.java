/*
 * Opens addressbook.db at version 1 and creates print_history on the first open. addPrintHistory
 * appends one row per call. onUpgrade is empty, so raising DB_VERSION alone would leave the
 * existing table untouched.
 */
package com.garrilor.addressbook.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database; its print-history table holds one row per print job.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "addressbook.db";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //打印时间和打印的联系人条数
        db.execSQL("CREATE TABLE print_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, print_time TEXT, print_count INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // 添加一条打印记录
    public void addPrintHistory(String time, int count) {
        ContentValues values = new ContentValues();
        values.put("print_time", time);
        values.put("print_count", count);
        // getWritableDatabase creates the file and runs onCreate on first use; the row id that
        // insert returns is not kept.
        getWritableDatabase().insert("print_history", null, values);
    }
}
