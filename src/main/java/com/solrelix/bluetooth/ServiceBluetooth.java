/*
 * Bound Android service that owns one BluetoothLeClass link and turns its callbacks into
 * broadcasts for the rest of the app. Binding builds the link and wires four listeners. connect()
 * then dials BluetoothConfig.bindAddress, onConnect starts service discovery, and discovery turns
 * on notifications for the 6e400003 characteristic and broadcasts BLUETOOTH_CONNECTED. Each
 * notification is logged as hex and passed to notifyDelWithMsg, which maps it to a CommandType in
 * a REPLY_MESSAGE broadcast. Outgoing hex commands are written to the 6e400002 characteristic, and
 * the static isConnected flag gates those writes.
 */
package com.solrelix.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.solrelix.easypark.ActivityAddDevice;
import com.solrelix.utils.CommandType;
import com.solrelix.utils.Utils;

import java.util.UUID;

public class ServiceBluetooth extends Service {
	/**
	 * Static, so any class can read it without a binding; onConnect sets it true before discovery
	 * has run, and onDisconnect sets it false.
	 */
	public static boolean isConnected = false;

	/**
	 * Created only in onBind, so connect, disconnect and sendMsg throw NullPointerException if the
	 * service has not been bound first.
	 */
	private BluetoothLeClass mBLE;
	private BluetoothBinder mBinder = new BluetoothBinder();

	public static final String ACTION = "com.solrelix.easypark.bluetoothservice";
	public static final String REPLY_MESSAGE = "com.solrelix.broadcast.reply_message";
	public static final String NOT_LOCK = "com.solrelix.broadcast.bluetooth.not_lock";
	public static final String BLUETOOTH_CONNECTED = "com.solrelix.broadcast.bluetooth_connected";
	public static final String BLUETOOTH_NOT_CONNECTED = "com.solrelix.broadcast.bluetooth_not_connected";

	/**
	 * Returns the service instance itself, so a client in the same process can call connect,
	 * disconnect and sendMsg directly.
	 */
	public class BluetoothBinder extends Binder {
		public ServiceBluetooth getService() {
			return ServiceBluetooth.this;
		}
	}

	private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
		@Override
		public void onServiceDiscover(BluetoothGatt gatt) {
			Log.e("Easy_Park", "discover services finished");
			Log.e("Easy_Park", "服务搜索成功");
			// Subscribes to the characteristic the device notifies on; its value changes arrive in
			// onCharacteristicChanged below.
			BluetoothGattCharacteristic characteristic =
					mBLE.getSupportedGattService().getCharacteristic(UUID.fromString
							("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
			mBLE.setCharacteristicNotification(characteristic, true);
			// BLUETOOTH_CONNECTED is sent here, after discovery and notification setup, not in
			// onConnect.
			Intent intent = new Intent().setAction(BLUETOOTH_CONNECTED);
			sendBroadcast(intent);
		}
	};

	public BluetoothLeClass.OnConnectListener mOnConnectListener = new BluetoothLeClass
			.OnConnectListener() {
		@Override
		public void onConnect(BluetoothGatt gatt) {
			Log.e("Easy_Park", "lian jie on connectlistener");
			isConnected = true;
			Log.e("Easy_Park", "蓝牙连接成功");
			// Discovery finishes in mOnServiceDiscover, reached through the data listener's
			// onServiceDiscover.
			mBLE.onDiscoverServices();
		}
	};

	public BluetoothLeClass.OnDisconnectListener mOnDisconnectListener = new BluetoothLeClass
			.OnDisconnectListener() {
		@Override
		public void onDisconnect(BluetoothGatt gatt) {
			Log.e("Easy_Park", "lian jie on disconnectlistener");
			isConnected = false;
			// With the address cleared, a later connect() has nothing to dial until bindAddress is
			// set again; initialize() readies mBLE for the next attempt, and clickAble lets the
			// add-device screen try again.
			BluetoothConfig.bindAddress = null;
			mBLE.initialize();
			sendBroadcast(new Intent().setAction(BLUETOOTH_NOT_CONNECTED));
			ActivityAddDevice.clickAble = true;
			Log.e("Easy_Park", "蓝牙连接失败");
		}
	};

	private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass
			.OnDataAvailableListener() {

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic
												 characteristic, int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.e("EasyPark", "onCharRead "
						+ gatt.getDevice().getName()
						+ " read "
						+ characteristic.getUuid().toString()
						+ " -> "
						+ Utils.bytesToHexString(characteristic
						.getValue()));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic
													characteristic) {
			Log.e("EasyPark", "onCharacteristicChanged "
					+ gatt.getDevice().getName()
					+ " read "
					+ characteristic.getUuid().toString()
					+ " -> "
					+ Utils.bytesToHexString(characteristic
					.getValue()));
			// notifyDelWithMsg matches on this hex text of the raw bytes.
			notifyDelWithMsg(Utils.bytesToHexString(characteristic
					.getValue()));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic
												  characteristic, int status) {
			Log.e("EasyPark", "onCharWrite " + status + " "
					+ gatt.getDevice().getName()
					+ " write "
					+ characteristic.getUuid().toString()
					+ " -> "
					+ Utils.bytesToHexString(characteristic
					.getValue()));
		}

		// Forwards to mOnServiceDiscover, so both routes into discovery run the same code.
		public void onServiceDiscover(BluetoothGatt gatt) {
			mOnServiceDiscover.onServiceDiscover(gatt);
		}
	};

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		Log.e("Easy_Park", "Service onbind");
		// The filter lists no actions, so this receiver is delivered no broadcasts; onDestroy
		// unregisters it.
		IntentFilter dynamic_filter = new IntentFilter();
		registerReceiver(broadcastReceiver, dynamic_filter);
		mBLE = new BluetoothLeClass(this);
		mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
		mBLE.setOnDataAvailableListener(mOnDataAvailable);
		mBLE.setOnConnectListener(mOnConnectListener);
		mBLE.setOnDisconnectListener(mOnDisconnectListener);
		mBLE.initialize();
		return mBinder;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		Log.e("Easy_Park", "Service onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		Log.e("Easy_Park", "Service onStart");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Service.onUnbind returns false by default, so onRebind is not called on later bindings.
		return super.onUnbind(intent);
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	public void notifyDelWithMsg(String currMsg) {
		// Upper-casing makes the prefix checks below independent of the hex case that
		// bytesToHexString produces.
		currMsg = currMsg.toUpperCase();
		// An exact map match is checked first, and the prefix branches run only for messages not
		// in the map; a mapped CommandType with no case below falls to default and sends nothing.
		if (BluetoothConfig.ReplyMsg.containsKey(currMsg)) {
			Intent intent = new Intent();
			intent.setAction(REPLY_MESSAGE);
			// Each case forwards the same CommandType as the "msg" extra; only RE_BIND_Y also
			// re-enables ActivityAddDevice.clickAble.
			switch (BluetoothConfig.ReplyMsg.get(currMsg)) {
				case RE_BIND_Y://绑定成功后
					ActivityAddDevice.clickAble = true;
					intent.putExtra("msg", CommandType.RE_BIND_Y);
					sendBroadcast(intent);
					break;
				case RE_BIND_N:
					intent.putExtra("msg", CommandType.RE_BIND_N);
					sendBroadcast(intent);
					break;
				case RE_UNBIND_Y:
					intent.putExtra("msg", CommandType.RE_UNBIND_Y);
					sendBroadcast(intent);
					break;
				case RE_UNBIND_N:
					intent.putExtra("msg", CommandType.RE_UNBIND_N);
					sendBroadcast(intent);
					break;
				case RE_REQUEST_COMMAND_Y:
					intent.putExtra("msg", CommandType
							.RE_REQUEST_COMMAND_Y);
					sendBroadcast(intent);
					break;
				case RE_REQUEST_COMMAND_N:
					intent.putExtra("msg", CommandType
							.RE_REQUEST_COMMAND_N);
					sendBroadcast(intent);
					break;
				case RE_UP_Y:
					intent.putExtra("msg", CommandType.RE_UP_Y);
					sendBroadcast(intent);
					break;
				case RE_UP_N:
					intent.putExtra("msg", CommandType.RE_UP_N);
					sendBroadcast(intent);
					break;
				case RE_DOWN_Y:
					intent.putExtra("msg", CommandType.RE_DOWN_Y);
					sendBroadcast(intent);
					break;
				case RE_DOWN_N:
					intent.putExtra("msg", CommandType.RE_DOWN_N);
					sendBroadcast(intent);
					break;
				case RE_SHENG_JIANG_STATE_N:
					intent.putExtra("msg", CommandType
							.RE_SHENG_JIANG_STATE_N);
					sendBroadcast(intent);
					break;
				case RE_SHENG_JIANG_STATE_Y:
					intent.putExtra("msg", CommandType
							.RE_SHENG_JIANG_STATE_Y);
					sendBroadcast(intent);
					break;
			default:
				break;
			}
		} else if (currMsg.startsWith("48593E10AA59")){//绑定成功后
			ActivityAddDevice.clickAble = true;
			Intent intent = new Intent();
			intent.setAction(REPLY_MESSAGE);
			intent.putExtra("msg", CommandType.RE_BIND_Y);
			sendBroadcast(intent);
		} else if (currMsg.startsWith("48593E060650")) {//当前电量
			Intent intent = new Intent();
			intent.setAction(REPLY_MESSAGE);
			intent.putExtra("msg", CommandType.RE_POWER);
			// The digits at indexes 13, 15 and 17 are the low nibbles of the 7th to 9th bytes:
			// "48593E060650000805" gives "0", "8", "5", so "085" becomes 85. A nibble from A to F
			// throws NumberFormatException, and a message shorter than 18 characters throws
			// StringIndexOutOfBoundsException.
			intent.putExtra("power", Integer.valueOf("" + currMsg.charAt(13)
					+ currMsg.charAt(15) + currMsg.charAt(17)));
			sendBroadcast(intent);
		}
	}

	public void connect() {
		// Dials whatever bindAddress holds; after a disconnect that is null.
		mBLE.connect(BluetoothConfig.bindAddress);
	}

	public void disconnect() {
		mBLE.disconnect();
	}

	public void sendMsg(String command) {
		// When not connected, the command is dropped without notice; otherwise the service found
		// by discovery must contain the 6e400002 characteristic.
		if (isConnected) {
			BluetoothGattCharacteristic characteristic =
					mBLE.getSupportedGattService()
							.getCharacteristic(UUID.fromString
									("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
			// The command is hex text, converted to bytes by Utils.hex2Bytes1 before the write.
			characteristic.setValue(Utils.hex2Bytes1
					(command));
			mBLE.writeCharacteristic(characteristic);
		}
	}
}
