/*
 * Opens or creates the SQLite database myDB at schema version 8, and onCreate makes only the
 * favorites table that ListActivity reads doc ids from. The empty onUpgrade leaves the tables of
 * an older version unchanged.
 */
package com.lorbenex.newset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DBHelper extends SQLiteOpenHelper {
    public DBHelper(Context context) {
        super(context, "myDB", null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("db", "Create tables");

        db.execSQL("create table favorites (id integer primary key autoincrement," +
                "doc_id integer,"+
                "date_add datetime," +
                "date_edit datetime);");

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
