/*
 * Keeps one process-wide Application that tracks opened activities, binds to and starts the
 * Bluetooth service, and fills the shared table that maps device reply strings to command types.
 * onCreate stores the instance, binds, starts the service and fills the reply table, all before
 * calling super. The bindService field is set only when onServiceConnected fires, so connect,
 * disconnect and sendMsg depend on that callback having already run. exit finishes every tracked
 * activity and then starts the app's launch activity again.
 */
package com.solrelix.easypark;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solrelix.bluetooth.BluetoothConfig;
import com.solrelix.bluetooth.ServiceBluetooth;
import com.solrelix.utils.CommandType;

import java.util.LinkedList;
import java.util.List;

public class EasyParkApplication extends Application {

	/**
	 * Activities registered through addActivity, kept in order for exit to finish; nothing here
	 * ever removes an entry.
	 */
	private List<Activity> mList = new LinkedList<Activity>();

	private static EasyParkApplication instance;

	/**
	 * Stays null until the binding completes in onServiceConnected.
	 */
	public ServiceBluetooth bindService;
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBluetooth.BluetoothBinder binder = (ServiceBluetooth.BluetoothBinder) service;
			bindService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Normally returns the object that onCreate stored when the process started.
	 */
	public static synchronized EasyParkApplication getInstance() {
		if (instance == null) {
			instance = new EasyParkApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		mList.add(activity);
	}

	public void exit() {
		try {
			for (Activity activity : mList) {
				if (activity != null)
					activity.finish();
			}
			// After the activities are finished, the launch activity is started again.
			restartApplication();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void restartApplication() {
		Intent intent = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getPackageName());
		// CLEAR_TOP clears any activities above an existing instance of the launch activity rather
		// than stacking a new copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onCreate() {

		// Stored first so that getInstance returns this object to every activity created later.
		instance = this;
		// Binding with BIND_AUTO_CREATE plus startService keeps the service running after the
		// binding goes away.
		bindService();
		startService(new Intent("com.solrelix.easypark.bluetoothservice").setClass(
				getApplicationContext(),  ServiceBluetooth.class));
		fillReplyMap();
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		unBindService();
		super.onTerminate();
	}

	private void bindService() {
		bindService(new Intent(this, ServiceBluetooth.class), conn,
				BIND_AUTO_CREATE);
	}

	private void unBindService() {
		unbindService(conn);
	}

	public void connect() {
		bindService.connect();
	}

	public void disconnect() {
		bindService.disconnect();
	}

	public void sendMsg(String msg) {
		bindService.sendMsg(msg);
	}

	/**
	 * Called once from onCreate; each key is a complete reply string, and a put replaces any
	 * earlier entry for the same string.
	 */
	public void fillReplyMap() {
		BluetoothConfig.ReplyMsg.put("48593E10AA5930303131323233334141424255B6",
				CommandType.RE_BIND_Y);
		BluetoothConfig.ReplyMsg.put("48593E04AA4E55B5", CommandType.RE_BIND_N);
		BluetoothConfig.ReplyMsg
				.put("48593E0406585903", CommandType.RE_UNBIND_Y);
		BluetoothConfig.ReplyMsg
				.put("48593E0406584E14", CommandType.RE_UNBIND_N);
		BluetoothConfig.ReplyMsg.put("48593E0406435918",
				CommandType.RE_REQUEST_COMMAND_Y);
		BluetoothConfig.ReplyMsg.put("48593E0406434E0F",
				CommandType.RE_REQUEST_COMMAND_N);
		BluetoothConfig.ReplyMsg.put("48593E040631596A", CommandType.RE_UP_Y);
		BluetoothConfig.ReplyMsg.put("48593E0406314E7D", CommandType.RE_UP_N);
		BluetoothConfig.ReplyMsg.put("48593E040630596B", CommandType.RE_DOWN_Y);
		BluetoothConfig.ReplyMsg.put("48593E0406304E7C", CommandType.RE_DOWN_N);
		BluetoothConfig.ReplyMsg
				.put("48593E04065031303063", CommandType.RE_POWER);
		BluetoothConfig.ReplyMsg
				.put("48593E0406533061", CommandType.RE_SHENG_JIANG_STATE_N);
		BluetoothConfig.ReplyMsg
				.put("48593E0406533160", CommandType.RE_SHENG_JIANG_STATE_Y);

	}
}
