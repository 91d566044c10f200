/*
 * SQLiteOpenHelper for park.db, with tb_authorized and tb_bind, where tb_bind also stores
 * comma-joined shared users. Most methods fetch the connection with getWritableDatabase into the
 * shared db field, and the insert methods close it when done; del reopens it if needed.
 * getAllDevices and getDeviceById turn rows into Device objects, with own 0 for authorized rows
 * and 1 for bound ones.
 */
package com.solrelix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "park.db";
	private static final int DB_VERSION = 1;
	/**
	 * Shared handle that most methods reassign; it may be closed by an earlier insert.
	 */
	private SQLiteDatabase db;

	public DatabaseHelper(Context c) {
		super(c, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Keeps the handle passed in during creation.
		this.db = db;
		String tb_authorized = "CREATE TABLE IF NOT EXISTS tb_authorized" +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT, device_mac TEXT, " +
				"device_name TEXT, nick_name TEXT, authorized_num TEXT, " +
				"time TEXT)";
		String tb_bind = "CREATE TABLE IF NOT EXISTS tb_bind" +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT, device_mac TEXT, " +
				"device_name TEXT, nick_name TEXT, time TEXT,share_user TEXT" +
				")";
		db.execSQL(tb_authorized);
		db.execSQL(tb_bind);
	}

	public void addBindDevice(BindDevices device) {
		ContentValues values = new ContentValues();
		values.put("device_mac", device.deviceMac);
		values.put("device_name", device.deviceName);
		values.put("nick_name", device.nickName);
		values.put("time", device.time);
		// The users are stored as one string built by getSharedUserString.
		values.put("share_user", device.getSharedUserString());
		db = getWritableDatabase();
		db.insert("tb_bind", null, values);
		// SQLiteOpenHelper hands back its cached connection, so closing it makes the next
		// getWritableDatabase reopen the file.
		db.close();
	}

	/**
	 * No transaction wraps the loop; SQLiteDatabase.insert returns -1 on failure instead of
	 * throwing, so a bad row is skipped and earlier rows stay.
	 */
	public void addBindDevices(List<BindDevices> devices) {
		db = getWritableDatabase();
		for (BindDevices device : devices) {
			ContentValues values = new ContentValues();
			values.put("device_mac", device.deviceMac);
			values.put("device_name", device.deviceName);
			values.put("nick_name", device.nickName);
			values.put("time", device.time);
			values.put("share_user", device.getSharedUserString());
			db.insert("tb_bind", null, values);
		}
		db.close();
	}

	public void addAuthDevice(AuthorizedDevices device) {
		ContentValues values = new ContentValues();
		values.put("device_mac", device.deviceMac);
		values.put("device_name", device.deviceName);
		values.put("nick_name", device.nickName);
		values.put("authorized_num", device.authorizedNum);
		values.put("time", device.time);
		db = getWritableDatabase();
		db.insert("tb_authorized", null, values);
		db.close();
	}

	public void addAuthDevices(List<AuthorizedDevices> devices) {
		db = getWritableDatabase();
		for (AuthorizedDevices device : devices) {
			ContentValues values = new ContentValues();
			values.put("device_mac", device.deviceMac);
			values.put("device_name", device.deviceName);
			values.put("nick_name", device.nickName);
			values.put("authorized_num", device.authorizedNum);
			values.put("time", device.time);
			db.insert("tb_authorized", null, values);
		}
		db.close();
	}

	public void insert(ContentValues values, String tb_name) {
		db = getWritableDatabase();
		db.insert(tb_name, null, values);
		db.close();
	}

	/**
	 * Leaves the database open and returns an open cursor that the caller must close.
	 */
	public Cursor query(String tb_name) {
		db = getWritableDatabase();
		return db.query(tb_name, null, null, null, null, null, null);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		db = getWritableDatabase();
		return db.rawQuery(sql, selectionArgs);
	}

	/**
	 * Authorized rows come first, then bound rows: two authorized and one bound give a list of
	 * three, with indexes 0 and 1 at own 0 and index 2 at own 1. deviceId comes from each table's
	 * own id, so the two kinds can share id values.
	 */
	public List<Device> getAllDevices() {
		List<Device> devices = new ArrayList<>();
		Cursor authCursor = rawQuery("select * from tb_authorized", null);
		while (authCursor.moveToNext()) {
			Device device = new Device();
			device.deviceMac = authCursor.getString(authCursor.getColumnIndex
					("device_mac"));
			device.deviceName = authCursor.getString(authCursor.getColumnIndex
					("device_name"));
			device.deviceNickName = authCursor.getString(authCursor
					.getColumnIndex("nick_name"));
			device.deviceId = authCursor.getInt(authCursor.getColumnIndex
					("id"));
			device.authorizedNum = authCursor.getString(authCursor
					.getColumnIndex("authorized_num"));
			device.own = 0;
			devices.add(device);
		}
		authCursor.close();
		Cursor bindCursor = rawQuery("select * from tb_bind", null);
		while (bindCursor.moveToNext()) {
			Device device = new Device();
			device.deviceMac = bindCursor.getString(bindCursor.getColumnIndex
					("device_mac"));
			device.deviceName = bindCursor.getString(bindCursor
					.getColumnIndex("device_name"));
			device.deviceNickName = bindCursor.getString(bindCursor
					.getColumnIndex("nick_name"));
			device.deviceId = bindCursor.getInt(bindCursor.getColumnIndex
					("id"));
			device.setSharedUserString(bindCursor.getString(bindCursor
					.getColumnIndex("share_user")));
			device.own = 1;
			devices.add(device);
		}
		bindCursor.close();
		return devices;
	}

	public void execSQL(String sql) {
		db = getWritableDatabase();
		db.execSQL(sql);
	}

	/**
	 * Removes all rows but keeps both tables, and leaves the connection open.
	 */
	public void deleteTables() {
		String delete_bind = "delete from tb_bind;";
		String delete_auth = "delete from tb_authorized;";
		db = getWritableDatabase();
		db.execSQL(delete_bind);
		db.execSQL(delete_auth);
	}

	/**
	 * The local db shadows the field; every tb_bind row with this MAC is updated, and the count of
	 * changed rows is returned, or 0 if none matched.
	 */
	public int updateShareUser(Device device) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("share_user", device.getSharedUserString());
		String[] whereArgs = {device.getDeviceMac()};
		return db.update("tb_bind", values, "device_mac=?", whereArgs);
	}

	/**
	 * Replaces the contents of both tables. Without a transaction, each delete and insert commits
	 * on its own.
	 */
	public void updateTables(List<BindDevices> bindDevices, List<AuthorizedDevices>
			authDevices){
		db = getWritableDatabase();
		String delete_bind = "delete from tb_bind;";
		String delete_auth = "delete from tb_authorized;";
		db.execSQL(delete_bind);
		db.execSQL(delete_auth);
		for (BindDevices bindDevice : bindDevices){
			ContentValues values = new ContentValues();
			values.put("device_mac", bindDevice.deviceMac);
			values.put("device_name", bindDevice.deviceName);
			values.put("nick_name", bindDevice.nickName);
			values.put("time", bindDevice.time);
			values.put("share_user", bindDevice.getSharedUserString());
			db.insert("tb_bind", null, values);
		}
		for (AuthorizedDevices authDevice : authDevices){
			ContentValues values = new ContentValues();
			values.put("device_mac", authDevice.deviceMac);
			values.put("device_name", authDevice.deviceName);
			values.put("nick_name", authDevice.nickName);
			values.put("authorized_num", authDevice.authorizedNum);
			values.put("time", authDevice.time);
			db.insert("tb_authorized", null, values);
		}
		db.close();
	}

	public void del(String mac, int own) {
		// the cached database may have been closed by an earlier insert
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		// own 0 selects tb_authorized, and any other value selects tb_bind; every row with this
		// MAC is removed.
		if (own == 0) {
			db.delete("tb_authorized", "device_mac=?", new String[]{mac});
		} else {
			db.delete("tb_bind", "device_mac=?", new String[]{mac});
		}
	}

	/**
	 * Looks only in tb_bind; if no row has this id, the Device keeps its default fields but own is
	 * still 1.
	 */
	public Device getDeviceById(int id) {
		Device device = new Device();
		Cursor cursor = rawQuery("select * from tb_bind where id=?", new
				String[]{String.valueOf(id)});
		if (cursor.moveToFirst()) {
			device.deviceMac = cursor.getString(cursor.getColumnIndex
					("device_mac"));
			device.deviceName = cursor.getString(cursor.getColumnIndex
					("device_name"));
			device.deviceNickName = cursor.getString(cursor.getColumnIndex
					("nick_name"));
			device.deviceId = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();
		device.own = 1;
		return device;
	}

	/**
	 * Closes only the handle cached in db; super.close() is not called.
	 */
	@Override
	public void close() {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Raising DB_VERSION would run this empty method and leave existing tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
