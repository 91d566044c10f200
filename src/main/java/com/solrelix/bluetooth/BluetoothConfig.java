/*
 * Process-wide static holder for BLE UUID strings, connection-mode codes and the live Bluetooth
 * objects. BluetoothLeClass fills the manager, adapter, GATT and bindAddress fields, so every
 * instance of it works on the same single connection.
 */
package com.solrelix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;

import com.solrelix.utils.CommandType;

import java.util.HashMap;
import java.util.Map;

public class BluetoothConfig {

    /**
     * getSupportedGattService looks up the service by this value; UUID4 holds the same value in
     * lower case.
     */
    public static final String UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    public static final String UUID3 = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID4 = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID5 = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String UUID6 = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * connect sets this to the last address it was asked to reach. Neither disconnect nor close
     * clears it.
     */
    public static String bindAddress = null;


    public static BluetoothAdapter bluetoothAdapter = null;
    public static BluetoothManager mBluetoothManager = null;
    public static BluetoothGatt mBluetoothGatt = null;

    /**
     * 收到锁命令应答
     */
    public static final Map<String, CommandType>ReplyMsg = new HashMap<>();


    /**
     * DEFAULT_CONNECT copies BIND_CONNECT's value when the class initializes, so reassigning
     * BIND_CONNECT later does not change it.
     */
    public static int BIND_CONNECT = 0xC2;
    public static int CONNECT_CONNECT = 0xC3;
    public static int DEFAULT_CONNECT = BIND_CONNECT;
}
