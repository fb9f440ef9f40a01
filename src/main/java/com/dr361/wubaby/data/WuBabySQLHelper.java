/*
 * Creates and upgrades the local SQLite database that holds one table of favourite entries, with
 * its column names exposed as constants. SQLiteOpenHelper calls onCreate when the database is
 * first opened, and onUpgrade when the version passed to the constructor is above the stored one.
 */
package com.dr361.wubaby.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WuBabySQLHelper extends SQLiteOpenHelper {
	public final static String dbName = "baby.db";
	/**
	 * Not used by the constructor; callers pass the version themselves.
	 */
	public final static int VERSION = 2;
	public final static String tableName = "myfavourite";

	public final static String ID = "_id";
	public final static String uid = "uid";
	public final static String que_uid = "que_uid";
	public final static String qid = "qid";
	public final static String bid = "bid";
	public final static String title = "title";
	public final static String url = "url";
	public final static String username = "username";
	public final static String content = "content";
	
	public WuBabySQLHelper(Context context, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, dbName, factory, version);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("HealthApp", " create talbe " + dbName);
		// Columns are built from the constants above, and every text column is VARCHAR, uid
		// included.
		String sql = "CREATE TABLE IF NOT EXISTS " + tableName +
			" (" + uid + " VARCHAR," + que_uid + " INTEGER," + qid + " INTEGER," + 
			bid + " INTEGER," + title + " VARCHAR," + url + " VARCHAR," + username + " VARCHAR," + content
			+ " VARCHAR)"; 

		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("HealthApp", " drop talbe " + dbName);
		
		// Upgrading drops the table with every saved row and rebuilds it empty; moving from
		// version 1 to 2 keeps no favourites.
		String sql = "DROP TABLE IF EXISTS " + tableName;
		db.execSQL(sql);
		onCreate(db);
	}
}
