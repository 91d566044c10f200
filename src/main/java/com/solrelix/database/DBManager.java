/*
 * Keeps one writable connection to the spark360 database, opened in the constructor through
 * DBHelper. Inserts run inside transactions, and reads turn tb_bind rows into Device objects
 * marked as owned.
 */
package com.solrelix.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
    private DBHelper helper;
    private SQLiteDatabase db;

    public DBManager(Context context) {
        helper = new DBHelper(context);
        // Opening here may create the file and run DBHelper.onCreate, so the tables exist before
        // any method below runs.
        db = helper.getWritableDatabase();
    }

    public void addBindDevice(BindDevices devices) {
        db.beginTransaction();
        try {
            // Values are positional: the leading null lets id autoincrement, and the rest must
            // follow the tb_bind column order.
            db.execSQL("insert into tb_bind VALUES(null, ?, ?, ?, ?)",
                    new Object[]{devices.deviceMac, devices.deviceName,
                            devices.nickName, devices.time});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is swallowed, so a failed insert is rolled back without the caller
            // being told; the other insert methods let exceptions propagate after rollback.
            Log.e("Easy_Park", "insert error");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * One transaction covers the whole list, so one failing row leaves none of them stored.
     */
    public void addBindDevices(List<BindDevices> devices) {
        db.beginTransaction();
        try {
            for (BindDevices device : devices) {
                db.execSQL("INSERT INTO tb_bind VALUES(null, ?, ?, ?, ?)",
                        new Object[]{device.deviceMac, device.deviceName,
                                device.nickName, device.time});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void addAuthDevice(AuthorizedDevices device) {
        db.beginTransaction();
        try {
            db.execSQL("INSERT INTO tb_authorized VALUES(null, ?, ?, ?, ?, " +
                            "?)",
                    new Object[]{device.deviceMac, device.deviceName, device
                            .nickName, device.authorizedNum, device.time});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void addAuthDevices(List<AuthorizedDevices> devices) {
        db.beginTransaction();
        try {
            for (AuthorizedDevices device : devices) {
                db.execSQL("INSERT INTO tb_authorized VALUES(null, ?, ?, ?, " +
                                "?, ?)",
                        new Object[]{device.deviceMac, device.deviceName,
                                device.nickName, device.authorizedNum, device
                                .time});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads only tb_bind, so every returned Device has own set to 1.
     */
    public List<Device> getAllDevices() {
        List<Device> list = new ArrayList<>();
        Cursor c = queryTheCursor("select * from tb_bind");
        Log.e("Easy_Park", "SELECT * FROM tb_bind");
        while (c.moveToNext()) {
            Device device = new Device();
            device.deviceMac = c.getString(c.getColumnIndex("device_mac"));
            device.deviceName = c.getString(c.getColumnIndex("device_name"));
            device.deviceNickName = c.getString(c.getColumnIndex("nick_name"));
            device.own = 1;
            list.add(device);
        }
        c.close();
        return list;
    }

    /**
     * The caller must close the returned cursor; no selection arguments are bound.
     */
    public Cursor queryTheCursor(String str) {
        return db.rawQuery(str, null);
    }

    /**
     * tableName is concatenated into the SQL. With the version unchanged, onCreate does not run
     * again, so later inserts into the dropped table fail.
     */
    public void dropTable(String tableName) {
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE " + tableName);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
