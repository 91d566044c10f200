/*
 * Wraps a single BLE GATT connection whose handles live in BluetoothConfig's static fields and
 * forwards GATT events to optional listeners. Callers run initialize to obtain the manager and
 * adapter, then connect. connect closes any earlier GATT and opens a new one bound to
 * mGattCallback. That callback relays connection changes, service discovery and characteristic
 * read, change and write events to whichever listeners are set. After that, service discovery, the
 * service lookups, reads, writes and notification toggles all act on
 * BluetoothConfig.mBluetoothGatt, so any instance sees a connection opened by another.
 */
package com.solrelix.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * The class extends BluetoothGattCallback, but connect passes the inner mGattCallback to
 * connectGatt, so GATT events arrive through that object.
 */
public class BluetoothLeClass extends BluetoothGattCallback{

    private final static String TAG = BluetoothLeClass.class.getSimpleName();

    /**
     * Any of these listeners may stay null; each callback checks its listener before calling it.
     */
    private OnConnectListener mOnConnectListener;
    private OnDisconnectListener mOnDisconnectListener;
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnDataAvailableListener mOnDataAvailableListener;

    private Context mContext;


    public interface OnConnectListener {
        public void onConnect(BluetoothGatt gatt);
    }

    public interface OnDisconnectListener {
        public void onDisconnect(BluetoothGatt gatt);
    }

    public interface OnServiceDiscoverListener {
        public void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnDataAvailableListener {
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status);
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic);
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status);
    }

    public void setOnConnectListener(OnConnectListener l) {
        mOnConnectListener = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
        mOnDisconnectListener = l;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        mOnServiceDiscoverListener = l;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    public BluetoothLeClass(Context c) {
        mContext = c;
    }


    /**
     * Because the manager is cached in a static field, it is fetched only once per process, while
     * the adapter is read again on each call. The method returns false if either is unavailable,
     * and connect refuses to run until the adapter is set.
     */
    public boolean initialize() {
        if (BluetoothConfig.mBluetoothManager == null) {
            BluetoothConfig.mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (BluetoothConfig.mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        BluetoothConfig.bluetoothAdapter = BluetoothConfig.mBluetoothManager.getAdapter();
        if (BluetoothConfig.bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }


    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Only the connected and disconnected states are handled; connecting and
                    // disconnecting are ignored. status is not checked, so a failed attempt
                    // reported as STATE_DISCONNECTED reaches the disconnect listener.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if(mOnConnectListener != null){
                            mOnConnectListener.onConnect(gatt);
                        }
                        Log.d(TAG, "Connected to GATT server.");
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if(mOnDisconnectListener != null){
                            mOnDisconnectListener.onDisconnect(gatt);
                        }
                        Log.d(TAG, "Disconnected from GATT server.");
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // A successful discovery with no listener set falls into the else branch and
                    // is logged the same way as a failure.
                    if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
                        mOnServiceDiscoverListener.onServiceDiscover(gatt);
                    } else {
                        Log.e(TAG, "onServicesDiscovered received: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    if (mOnDataAvailableListener != null) {
                        mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    if (mOnDataAvailableListener != null) {
                        mOnDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    if (mOnDataAvailableListener != null) {
                        mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic, status);
                    }
                }

            };



    public boolean connect(final String address) {

        // initialize must have succeeded first, because this checks the adapter it stores.
        if (BluetoothConfig.bluetoothAdapter == null || address == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address instead of
        // returning null.
        BluetoothDevice device = BluetoothConfig.bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(TAG, "Device not found.  Unable to connect.");
            return false;
        }else{
            Log.e(TAG, device.getName() + " " + device.getAddress());
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        close();
        // The connection is asynchronous: true only means the attempt started, and the outcome
        // arrives through onConnectionStateChange.
        BluetoothConfig.mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        Log.e(TAG, "Trying to create a new connection.");
        // Recorded as soon as the attempt starts, before any connection is confirmed.
        BluetoothConfig.bindAddress = address;
        return true;
    }

    // 断开锁
    public void disconnect() {
        // With no adapter or no GATT, the method only logs.
        if (BluetoothConfig.bluetoothAdapter == null || BluetoothConfig.mBluetoothGatt == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");

        } else {
            BluetoothConfig.mBluetoothGatt.disconnect();
            BluetoothConfig.mBluetoothGatt.close();
        }
    }


    /**
     * Nulls the shared field, so later calls see no connection and getSupportedGattService returns
     * null.
     */
    public void close() {
        if (BluetoothConfig.mBluetoothGatt != null) {
            BluetoothConfig.mBluetoothGatt.close();
            BluetoothConfig.mBluetoothGatt = null;
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (BluetoothConfig.bluetoothAdapter == null || BluetoothConfig.mBluetoothGatt == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The value comes back asynchronously through onCharacteristicRead on the data listener.
        BluetoothConfig.mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,boolean enabled) {
        if (BluetoothConfig.bluetoothAdapter == null || BluetoothConfig.mBluetoothGatt == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Enables local delivery of changes; the loop below then tells the remote side.
        BluetoothConfig.mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        // Writes the enable or disable value to every descriptor the characteristic has, not only
        // the one matching BluetoothConfig.UUID5.
        for (BluetoothGattDescriptor descriptor : descriptors) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            BluetoothConfig.mBluetoothGatt.writeDescriptor(descriptor);
        }
    }
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Needs a live GATT from connect, and the caller must set the characteristic's value
        // first. Completion is reported through onCharacteristicWrite.
        BluetoothConfig.mBluetoothGatt.writeCharacteristic(characteristic);
    }


    public BluetoothGattService getSupportedGattService() {
        if (BluetoothConfig.mBluetoothGatt == null) {
            Log.e(TAG, "getSupportedGattService is null");
            return null;
        }
        // getService returns null until discovery has finished or if the device has no service
        // with that UUID.
        return BluetoothConfig.mBluetoothGatt.getService(UUID.fromString(BluetoothConfig.UUID));
    }

    public void onDiscoverServices() {
        // Needs a live GATT. Results come through onServicesDiscovered, after which the service
        // lookups can find services.
        BluetoothConfig.mBluetoothGatt.discoverServices();
    }


    public List<BluetoothGattService> getSupportedGattServices() {

        if (BluetoothConfig.mBluetoothGatt == null) {
            Log.e(TAG, "getSupportedGattService is null");
            return null;
        }
        // The list stays empty until service discovery has completed.
        return BluetoothConfig.mBluetoothGatt.getServices();
    }

}
