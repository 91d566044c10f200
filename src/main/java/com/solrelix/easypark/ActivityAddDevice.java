/*
 * Screen for finding a Bluetooth device whose name starts with "LOCK", connecting to it, and
 * binding it under a nickname. refreshDevices clears the list and starts discovery. The receiver
 * collects each found device and refreshes the list when the scan ends. The connect button marks
 * the connection as a bind connection before asking the application to connect; the connected
 * broadcast then reveals the nickname field. The bind button sends a BIND command. A RE_BIND_Y
 * reply stores the device locally and posts it to the server. The handler either finishes with
 * result 101 or rolls back by sending UNBIND and deleting the local row. The steps share
 * BluetoothConfig.bindAddress, ServiceBluetooth.isConnected and clickAble.
 */
package com.solrelix.easypark;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelix.adapter.SearchDevicesAdapter;
import com.solrelix.bluetooth.BluetoothConfig;
import com.solrelix.bluetooth.ServiceBluetooth;
import com.solrelix.database.BindDevices;
import com.solrelix.database.DatabaseHelper;
import com.solrelix.utils.CommandType;
import com.solrelix.utils.LockUtil;
import com.solrelix.utils.MySharePreferences;
import com.solrelix.utils.NetUtil;
import com.solrelix.utils.ThreadPoolUtil;
import com.solrelix.utils.Utility;
import com.solrelix.web.EasyConfig;
import com.solrelix.web.EasyPostThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddDevice extends Activity {

	/**
	 * Static gate on the connect button. Only the first tap sets it to false, so later taps show a
	 * toast unless something else sets it back to true.
	 */
	public static boolean clickAble = true;
	
	/**
	 * Holds entries shaped "<name> mac:<address>". The adapter reads this same list, so changes
	 * appear after notifyDataSetChanged.
	 */
	private List<String> devicesName = new ArrayList<String>();
	private ListView mListView;
	private SearchDevicesAdapter mAdapter;
	private TextView mBind,mRefreshDivices;
	private EditText nickName;
	
	private LinearLayout nickNameLayout;
	private ProgressDialog mProgressDialog, connectProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);
		EasyParkApplication.getInstance().addActivity(this);
		// Listens for scan results, scan end, and the two app broadcasts. The receiver is
		// unregistered in onDestroy, so it acts only while this activity exists.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction("com.solrelix.broadcast.reply_message");
		filter.addAction("com.solrelix.broadcast.bluetooth_connected");
		registerReceiver(mReceiver, filter);
		setWedgits();
		infoOpenBluetooth();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Keeps only devices named with the LOCK prefix and skips duplicates by comparing the
			// whole display string. The adapter is not notified here, so new rows appear only when
			// discovery finishes.
			if (action.equals(BluetoothDevice.ACTION_FOUND)) {

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device.getName() != null && device.getName().startsWith("LOCK")
						&& !devicesName.contains(device.getName() + " mac:" + device.getAddress()))
					devicesName.add(device.getName() + " mac:" + device.getAddress());
			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				// Closes the scanning dialog. It is null if discovery ends without refreshDevices
				// having created one.
				if (mProgressDialog != null) mProgressDialog.dismiss();
				mAdapter.notifyDataSetChanged();
				Utility.setListViewHeightBasedOnChildren(mListView); 
			} else if (action.equals("com.solrelix.broadcast.bluetooth_connected")) {
				// Reacts only to connections started by this screen's connect button, which sets
				// DEFAULT_CONNECT to BIND_CONNECT. Result 105 reports the connection even if the
				// user leaves before binding.
				if(BluetoothConfig.DEFAULT_CONNECT == BluetoothConfig.BIND_CONNECT){
					Log.e("Easy_Park", "add device bluetooth connected");
					nickNameLayout.setVisibility(View.VISIBLE);
					Toast.makeText(ActivityAddDevice.this, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
					ActivityAddDevice.this.setResult(105);					
				}
			} else if (action.equals("com.solrelix.broadcast.reply_message")) {
				CommandType  ct = (CommandType) intent.getSerializableExtra("msg");				
				switch(ct){
				// On a bind confirmed by the device, the local row is saved first. It uses the MAC
				// as both id and name and the current time in seconds. The handler deletes this
				// row if the upload fails.
				case RE_BIND_Y:
					DatabaseHelper db = new DatabaseHelper(ActivityAddDevice.this);
					db.addBindDevice(new BindDevices(BluetoothConfig.bindAddress,BluetoothConfig.bindAddress,nickName.getText().toString(),
							String.valueOf(System.currentTimeMillis() / 1000),""));					
					String bindUrl = EasyConfig.HTTPURL + "basic/web/index.php?r=api/bangnew";
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("phone", new MySharePreferences(ActivityAddDevice.this, MySharePreferences.SP_SETTING).getString(MySharePreferences.USER_PHONE_NUM));
					map.put("lockmac", BluetoothConfig.bindAddress);
					map.put("lockname", BluetoothConfig.bindAddress);//这里使用蓝牙mac地址，
					map.put("locknick", nickName.getText().toString());
					mProgressDialog = new ProgressDialog(ActivityAddDevice.this);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setTitle("友情提示");
					mProgressDialog.setMessage("绑定成功，同步数据到网络...");
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
					// Posts on a pool thread. The response comes back through handler as a message
					// with what set to a WEB_ code.
					ThreadPoolUtil.execute(new EasyPostThread(handler, bindUrl, map));
					break;
				case RE_BIND_N:
					Toast.makeText(ActivityAddDevice.this, "绑定失败，请检查该设备是否已被绑定", Toast.LENGTH_SHORT).show();
					break;
				case RE_UNBIND_Y:
					Toast.makeText(ActivityAddDevice.this, "解绑成功", Toast.LENGTH_SHORT).show();
					break;
				case RE_UNBIND_N:
					Toast.makeText(ActivityAddDevice.this, "解绑失败，请确定是否拥有相应权限", Toast.LENGTH_SHORT).show();
					break;
					default:
						break;
				}
				
			}
		}
	};
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes the upload dialog created in the RE_BIND_Y branch, which is the only place
			// this handler is given to a post.
			mProgressDialog.dismiss();
			switch(msg.what){
			case EasyConfig.WEB_200:	
				try {
					JSONObject jsonobj = new JSONObject(msg.obj.toString());
					int status = jsonobj.getInt("status");
					// A status of 0 means the server did not accept the bind. The device is told
					// to UNBIND and the local row is deleted, so the device and local database do
					// not keep a binding the server lacks.
					if(status == 0){
						Toast.makeText(ActivityAddDevice.this, "网络异常,绑定失败", Toast.LENGTH_SHORT).show();
						String phoneNum = new MySharePreferences(ActivityAddDevice.this, MySharePreferences.SP_SETTING).getString(MySharePreferences.USER_PHONE_NUM);
						((EasyParkApplication) getApplication()).sendMsg(new LockUtil().getComand(phoneNum, CommandType.UNBIND));
						new DatabaseHelper(ActivityAddDevice.this).del(BluetoothConfig.bindAddress, 1);
					}else{
						Toast.makeText(ActivityAddDevice.this, "绑定成功", Toast.LENGTH_SHORT).show();
						// A non-zero status keeps the binding and returns 101 to the caller.
						setResult(101);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ActivityAddDevice.this, "网络异常,绑定失败", Toast.LENGTH_SHORT).show();
					String phoneNum = new MySharePreferences(ActivityAddDevice.this, MySharePreferences.SP_SETTING).getString(MySharePreferences.USER_PHONE_NUM);
					((EasyParkApplication) getApplication()).sendMsg(new LockUtil().getComand(phoneNum, CommandType.UNBIND));
					new DatabaseHelper(ActivityAddDevice.this).del(BluetoothConfig.bindAddress, 1);
					Log.e("Easy_Park", "解析失败");
				}
				
				break;
			// Errors 100 and 404, and any other code below, roll back the same way.
			case EasyConfig.WEB_100: case EasyConfig.WEB_404: 
				Toast.makeText(ActivityAddDevice.this, "网络异常,绑定失败", Toast.LENGTH_SHORT).show();
				String phoneNumw = new MySharePreferences(ActivityAddDevice.this, MySharePreferences.SP_SETTING).getString(MySharePreferences.USER_PHONE_NUM);
				((EasyParkApplication) getApplication()).sendMsg(new LockUtil().getComand(phoneNumw, CommandType.UNBIND));
				new DatabaseHelper(ActivityAddDevice.this).del(BluetoothConfig.bindAddress, 1);
				break;
			default:
				Toast.makeText(ActivityAddDevice.this, "网络异常,绑定失败", Toast.LENGTH_SHORT).show();
				String phoneNum = new MySharePreferences(ActivityAddDevice.this, MySharePreferences.SP_SETTING).getString(MySharePreferences.USER_PHONE_NUM);
				((EasyParkApplication) getApplication()).sendMsg(new LockUtil().getComand(phoneNum, CommandType.UNBIND));
				new DatabaseHelper(ActivityAddDevice.this).del(BluetoothConfig.bindAddress, 1);
				break;
			}
		}
	};
	/**
	 * Binds the views and sets up the back, connect, refresh and bind actions.
	 */
	public void setWedgits() {

		((TextView) findViewById(R.id.title_bar)).setText("添加地锁");
		findViewById(R.id.left_back_iv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns 102, the same code the hardware back key returns.
				setResult(102);
				ActivityAddDevice.this.finish();
			}
		});
		mListView = (ListView) findViewById(R.id.device_list);

		mAdapter = new SearchDevicesAdapter(this, devicesName);
		mListView.setAdapter(mAdapter);
		// Sizes the list for its current, initially empty, contents.
		Utility.setListViewHeightBasedOnChildren(mListView);

		mRefreshDivices = (TextView) findViewById(R.id.refresh_devices);
		nickNameLayout = (LinearLayout) findViewById(R.id.device_nickname_layout);
		nickName = (EditText) findViewById(R.id.device_nickname);
		findViewById(R.id.tv_connect).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: Bluetooth enabled, a device selected in bindAddress, then
				// the clickAble gate.
				if (!BluetoothConfig.bluetoothAdapter.isEnabled()) {
					Toast.makeText(ActivityAddDevice.this, "请打开蓝牙...", Toast.LENGTH_SHORT).show();
				}else if (BluetoothConfig.bindAddress == null) {
					Toast.makeText(ActivityAddDevice.this, "当前没有选择绑定设备", Toast.LENGTH_SHORT).show();
				}else{
					//执行连接命令
					BluetoothConfig.DEFAULT_CONNECT = BluetoothConfig.BIND_CONNECT;
					if(clickAble){
						clickAble = false;
						((EasyParkApplication) getApplication()).connect();
					}else{
						Toast.makeText(ActivityAddDevice.this, "当前已连接或连接中...", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		mRefreshDivices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!BluetoothConfig.bluetoothAdapter.isEnabled()) {
					Toast.makeText(ActivityAddDevice.this, "请打开蓝牙...", Toast.LENGTH_SHORT).show();
				}else
					refreshDevices();
			}
		});
		
		findViewById(R.id.tv_bind).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Binding needs a nickname, a live connection and network access, because a
				// successful reply is uploaded right away. An empty nickname also moves focus to
				// the field.
				if(nickName.getText().length() == 0){
					nickName.setFocusable(true);
					nickName.setFocusableInTouchMode(true);
					nickName.requestFocus();
					nickName.findFocus();
					Toast.makeText(ActivityAddDevice.this, "请添加设备昵称", Toast.LENGTH_SHORT).show();
				}else if(!ServiceBluetooth.isConnected){
					Toast.makeText(ActivityAddDevice.this, "请连接成功后再进行操作", Toast.LENGTH_SHORT).show();
				}else if(!NetUtil.isNetworkAvailable(ActivityAddDevice.this)){
					Toast.makeText(ActivityAddDevice.this, "请联网后执行绑定同步操作", Toast.LENGTH_SHORT).show();
				}else{
					String phoneNum = new MySharePreferences(ActivityAddDevice.this, MySharePreferences.SP_SETTING).getString(MySharePreferences.USER_PHONE_NUM);
					((EasyParkApplication) getApplication()).sendMsg(new LockUtil().getComand(phoneNum, CommandType.BIND));
				}
			}
		});
	}

	/**
	 * When an adapter exists but is off, asks the system to turn Bluetooth on. A null adapter is
	 * only logged.
	 */
	public void infoOpenBluetooth() {
		
		if(BluetoothConfig.bluetoothAdapter == null){
			Log.e("Easy_Park", "bluetoothAdapter is null");
		}else if (!BluetoothConfig.bluetoothAdapter.isEnabled()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(intent);
		} 
	}
	
	public void refreshDevices(){
		
		// Drops any current link and clears the selection, so connect refuses until a device is
		// picked from the new results.
		if(ServiceBluetooth.isConnected){
			((EasyParkApplication) getApplication()).disconnect();
		}
		
		devicesName.clear();
		BluetoothConfig.bindAddress = null;
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle("友情提示");
		mProgressDialog.setMessage("设备刷新中，请稍后...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		// Stops a running scan before starting again, so results come from a fresh discovery.
		if (BluetoothConfig.bluetoothAdapter.isDiscovering()) {
			BluetoothConfig.bluetoothAdapter.cancelDiscovery();
		}
		BluetoothConfig.bluetoothAdapter.startDiscovery();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press returns 102 and closes the screen. Repeated key events fall through
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(102);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
