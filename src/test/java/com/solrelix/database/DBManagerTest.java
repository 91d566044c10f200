/*
 * Checks DBManager against a real SQLite database under Robolectric. It covers what getAllDevices
 * returns after bound and authorised rows are added, that dropping tb_bind makes later reads
 * throw, and that a failed drop still leaves the database writable and readable for a new manager.
 */
package com.solrelix.database;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteException;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    @Test
    public void storesReadsAndDropsLocks() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.addBindDevice(new BindDevices("AA:BB:CC:DD:EE:01", "LOCK1", "home", "1", ""));
        db.addBindDevices(Arrays.asList(new BindDevices("AA:BB:CC:DD:EE:02", "LOCK2", "work", "2", "13900000000")));
        db.addAuthDevice(new AuthorizedDevices("13900000000", "AA:BB:CC:DD:EE:03", "LOCK3", "friend", "3"));
        // Three devices are added but only two come back, so the device from addAuthDevice is not
        // in this list; the second bound row reports own as 1.
        List<Device> devices = db.getAllDevices();
        assertEquals(2, devices.size());
        assertEquals("home", devices.get(0).getDeviceNickName());
        assertEquals("AA:BB:CC:DD:EE:02", devices.get(1).getDeviceMac());
        assertEquals(1, devices.get(1).own);

        db.dropTable("tb_bind");
        try {
            // Only an SQLiteException counts as passing; reaching the throw below means the read
            // still worked.
            db.getAllDevices();
        } catch (SQLiteException expected) {
            return;
        }
        throw new AssertionError("tb_bind is still there");
    }

    @Test
    public void aDropThatFailsLeavesNoTransactionOpen() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        try {
            db.dropTable("tb_none");
            throw new AssertionError("no such table, yet it was dropped");
        } catch (SQLiteException expected) {
            // DROP TABLE without IF EXISTS
        }
        // A write, then a read through a fresh DBManager, must both work after the failed drop.
        db.addBindDevice(new BindDevices("AA:BB:CC:DD:EE:01", "LOCK1", "home", "1", ""));
        assertEquals(1, new DBManager(RuntimeEnvironment.getApplication()).getAllDevices().size());
    }
}
