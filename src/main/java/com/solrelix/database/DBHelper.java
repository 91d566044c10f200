/*
 * Creates the SQLite database spark360 at version 1 with tb_authorized and tb_bind tables, for
 * DBManager to open. Its tb_bind has no share_user column, unlike the park.db schema in
 * DatabaseHelper.
 */
package com.solrelix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "spark360";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String tb_authorized = "CREATE TABLE IF NOT EXISTS tb_authorized" +
				"(id " +
				"INTEGER PRIMARY KEY AUTOINCREMENT, device_mac TEXT, " +
				"device_name TEXT, nick_name TEXT, authorized_num TEXT, " +
				"time TEXT)";
		String tb_bind = "CREATE TABLE IF NOT EXISTS tb_bind" +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT, device_mac TEXT, " +
				"device_name TEXT, nick_name TEXT, time TEXT)";
		db.execSQL(tb_authorized);
		db.execSQL(tb_bind);
	}

	/**
	 * Raising DATABASE_VERSION would run this empty method and leave existing tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
