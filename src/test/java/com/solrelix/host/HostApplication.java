package com.solrelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.solrelix.bluetooth.BluetoothConfig;
import com.solrelix.bluetooth.ServiceBluetooth;
import com.solrelix.easypark.ActivityAddDevice;
import com.solrelix.easypark.EasyParkApplication;

import org.robolectric.Robolectric;

/**
 * The host's part of the app's start under Robolectric: it gives the phone what a phone has (BLE,
 * Bluetooth switched on, a fresh process's statics) and, since Robolectric creates no bound
 * service, hands ServiceBluetooth's binder to bindService before EasyParkApplication binds.
 */
public class HostApplication extends EasyParkApplication {

    @Override
    public void onCreate() {
        BluetoothConfig.bindAddress = null;
        BluetoothConfig.bluetoothAdapter = null;
        BluetoothConfig.mBluetoothManager = null;
        BluetoothConfig.mBluetoothGatt = null;
        BluetoothConfig.DEFAULT_CONNECT = BluetoothConfig.BIND_CONNECT;
        ServiceBluetooth.isConnected = false;
        ActivityAddDevice.clickAble = true;
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        ServiceBluetooth service = Robolectric.setupService(ServiceBluetooth.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, ServiceBluetooth.class),
                service.onBind(new Intent(this, ServiceBluetooth.class)));
        super.onCreate();
    }
}
