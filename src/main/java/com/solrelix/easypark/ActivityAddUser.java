/*
 * Lets the user manage sharing and binding of one lock device, which arrives as the "device" extra
 * and is kept in the device field for the whole screen. Owners (own == 1) get a share-user list
 * whose delete requests come back through delShareUserHandler, and can open ContentAddUser to add
 * users, whose result comes back in onActivityResult. Unbinding takes three steps: the confirm
 * dialog sends an UNBIND command over Bluetooth, mReceiver gets the lock's reply broadcast and on
 * success starts the server request, and handler either closes the screen on server success or
 * sends BIND back to the lock. The receiver is registered in findAndSetView and unregistered in
 * onDestroy.
 */
package com.solrelix.easypark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelix.adapter.ShareUserListAdapter;
import com.solrelix.bluetooth.BluetoothConfig;
import com.solrelix.bluetooth.ServiceBluetooth;
import com.solrelix.database.DatabaseHelper;
import com.solrelix.database.Device;
import com.solrelix.otherpage.ConfirmDialog;
import com.solrelix.sharedevice.ContentAddUser;
import com.solrelix.utils.CommandType;
import com.solrelix.utils.LockUtil;
import com.solrelix.utils.MySharePreferences;
import com.solrelix.utils.NetUtil;
import com.solrelix.utils.ThreadPoolUtil;
import com.solrelix.utils.Utility;
import com.solrelix.web.EasyConfig;
import com.solrelix.web.EasyGetThread;

import java.util.Arrays;

public class ActivityAddUser extends AppCompatActivity{
	private Context mContext;

	private ImageView backBtn;
	private ListView userList;
	private LinearLayout addUser;
	private LinearLayout shareUserLayout;
	private TextView deviceOwner;
	private LinearLayout deviceOwnerLayout;
	private TextView titleBar;
	private ArrayAdapter arrayAdapter;
	private ShareUserListAdapter shareUserListAdapter;
	private Device device;

	/**
	 * Request code sent with the server unbind request and expected as the first "|" field of its
	 * reply in handler.
	 */
	public static final int UNBIND = 1000;
	/**
	 * Request code handed to the adapter's EasyGetThread; delShareUserHandler only acts on replies
	 * whose first field equals it.
	 */
	private final int DEL_SHARE_USER = 105;
	private String[] lvs = { "小明的设备", "小刘的设备", "小李的设备", "小王的设备" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_user);
		EasyParkApplication.getInstance().addActivity(this);

		// Must run before anything else here: it loads device from the intent and looks up the
		// views that the listeners below and the own check use.
		findAndSetView();

		//设备解绑
		TextView cancel_bind  = (TextView) findViewById(R.id.cancel_bind);
		cancel_bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ConfirmDialog dlg=new ConfirmDialog(ActivityAddUser.this,R.style.MyDialog);
				dlg.show();

				dlg.setDlgContextText("是否确定解绑该设备");
				dlg.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.cancel();
					}
				});
				dlg.setPositiveButton("确定",new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both a network and a live Bluetooth link are needed, because the command
						// goes over Bluetooth and the lock's reply then triggers the server call;
						// with neither available the network message wins since it is checked
						// first.
						if(NetUtil.isNetworkAvailable(mContext)&& ServiceBluetooth.isConnected){
							MySharePreferences msp = new MySharePreferences(ActivityAddUser.this, MySharePreferences.SP_SETTING);
							String phoneNum = msp.getString(MySharePreferences.USER_PHONE_NUM);
							((EasyParkApplication) getApplication()).sendMsg(new LockUtil().getComand(phoneNum, CommandType.UNBIND));
						}else if(!NetUtil.isNetworkAvailable(mContext)){
							Toast.makeText(ActivityAddUser.this,
									"请联网后执行解绑同步操作", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(ActivityAddUser.this,
									"请连接此设备完成解绑", Toast.LENGTH_SHORT).show();
						}
						// The dialog closes in every branch, whether or not the command was sent.
						dlg.dismiss();
					}
				});
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		addUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(ActivityAddUser.this,ContentAddUser.class);
				intent.putExtra("device",device);
				// Request code 100 is matched, together with result 101, in onActivityResult.
				startActivityForResult(intent, 100);
			}
		});

		// Only owners get the adapter; for non-owners the list stays without one and the
		// share-user layout is hidden in findAndSetView.
		if(device.own == 1) {
			// The adapter gets an EasyGetThread tied to delShareUserHandler and DEL_SHARE_USER, so
			// its delete results land in that handler.
			shareUserListAdapter = new ShareUserListAdapter(this, device,new EasyGetThread(delShareUserHandler,"",DEL_SHARE_USER));
			userList.setAdapter(shareUserListAdapter);
			Utility.setListViewHeightBasedOnChildren(userList);
		}
	}

	/**
	 * Handles server replies for a share-user deletion; a WEB_200 reply carries text of the form
	 * "requestCode|status", where status 1 means success.
	 */
	Handler delShareUserHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case EasyConfig.WEB_200:
					try {
						// A first field other than DEL_SHARE_USER is only logged; a missing field
						// or non-numeric text throws and ends in the catch below.
						if (Integer.parseInt(msg.obj.toString().split("\\|")[0]) == DEL_SHARE_USER) {
							if (Integer.parseInt(msg.obj.toString().split("\\|")[1]) == 1) {
								Toast.makeText(ActivityAddUser.this, "删除成功", Toast.LENGTH_SHORT).show();

								String delShareUser = shareUserListAdapter.getDelShareUser();
								String[] users = device.getSharedUser();
								boolean isExist = false;
								// shift the remaining users left over the deleted one
								for(int i = 0; i < users.length; i++){
									if(users[i].equals(delShareUser))
										isExist = true;
									if(isExist && i < users.length - 1){
										users[i] = users[i + 1];
									}
								}
								// Example: users {a, b, c} with b deleted: at i=1 the match sets
								// isExist and users[1] becomes c, i=2 is last and is left alone,
								// giving {a, c, c}, and copying the first two yields {a, c}.
								device.setSharedUser(Arrays.copyOf(users, users.length - 1));

								// The list is refreshed, the new share list saved to the database,
								// and result 103 set so the calling screen knows the sharing
								// changed.
								shareUserListAdapter.notifyDataSetChanged();
								Utility.setListViewHeightBasedOnChildren(userList);

								DatabaseHelper db = new DatabaseHelper(ActivityAddUser.this);
								db.updateShareUser(device);

								setResult(103);
							} else
								Toast.makeText(ActivityAddUser.this, "删除失败", Toast.LENGTH_SHORT).show();
						} else
							Log.e("Easy_Park", "ActivityAddUser web200 数据不同步bug");
					}catch (Exception e){
						e.printStackTrace();
						Log.e("Easy_Park", "解析失败");
					}
					break;
				// Both failure codes give the same toast; any other what value is ignored.
				case EasyConfig.WEB_404:
				case EasyConfig.WEB_100:
					Toast.makeText(ActivityAddUser.this, "同步数据失败", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * Handles the server reply to the unbind request started by mReceiver. Only WEB_200 with
	 * "UNBIND|1" counts as success: the Bluetooth link is dropped, result 104 set and the screen
	 * closed. Every other outcome sends BIND again to the lock, which has already accepted the
	 * unbind, so it is bound once more.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String phoneNum;
			switch (msg.what) {
				case EasyConfig.WEB_200:
					try {
						if (Integer.parseInt(msg.obj.toString().split("\\|")[0]) == UNBIND
								&& Integer.parseInt(msg.obj.toString().split("\\|")[1]) == 1) {
							((EasyParkApplication) getApplication()).disconnect();
							Toast.makeText(ActivityAddUser.this, "解绑成功", Toast.LENGTH_SHORT).show();
							setResult(104);
							finish();
						} else {
							Toast.makeText(ActivityAddUser.this, "网络异常,解绑失败", Toast.LENGTH_SHORT).show();
							Log.e("Easy_Park", "ActivityAddUser web200 数据不同步bug");
							MySharePreferences msp = new MySharePreferences(ActivityAddUser.this, MySharePreferences.SP_SETTING);
							phoneNum = msp.getString(MySharePreferences.USER_PHONE_NUM);
							((EasyParkApplication) getApplication()).sendMsg(new LockUtil().getComand(phoneNum, CommandType.BIND));
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ActivityAddUser.this, "网络异常,解绑失败", Toast.LENGTH_SHORT).show();
						MySharePreferences msp = new MySharePreferences(ActivityAddUser.this, MySharePreferences.SP_SETTING);
						phoneNum = msp.getString(MySharePreferences.USER_PHONE_NUM);
						((EasyParkApplication) getApplication()).sendMsg(new LockUtil().getComand(phoneNum, CommandType.BIND));
						Log.e("Easy_Park", "解析失败");
					}
					break;
				case EasyConfig.WEB_404:
				case EasyConfig.WEB_100:
					Toast.makeText(ActivityAddUser.this, "网络异常,解绑失败", Toast.LENGTH_SHORT).show();
					MySharePreferences msp = new MySharePreferences(ActivityAddUser.this, MySharePreferences.SP_SETTING);
					phoneNum = msp.getString(MySharePreferences.USER_PHONE_NUM);
					((EasyParkApplication) getApplication()).sendMsg(new LockUtil().getComand(phoneNum, CommandType.BIND));
					break;
				default:
					Toast.makeText(ActivityAddUser.this, "网络异常,解绑失败", Toast.LENGTH_SHORT).show();
					// msp is the variable declared in the WEB_404 case; a switch body is one
					// scope, so it is visible here but unassigned and must be set again.
					msp = new MySharePreferences(ActivityAddUser.this, MySharePreferences.SP_SETTING);
					phoneNum = msp.getString(MySharePreferences.USER_PHONE_NUM);
					((EasyParkApplication) getApplication()).sendMsg(new LockUtil().getComand(phoneNum, CommandType.BIND));
					break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only the ContentAddUser result (request 100, result 101) is taken; its returned device
		// supplies the new shared-user array.
		if(requestCode == 100 && resultCode == 101){
			Device shareDevice = (Device)data.getExtras().getSerializable("device");
			device.setSharedUser(shareDevice.getSharedUser());
			shareUserListAdapter.notifyDataSetChanged();
			Utility.setListViewHeightBasedOnChildren(userList);

			Intent intent = new Intent();
			intent.putExtra("device", shareDevice);
			// Result 103 here carries the updated device as an extra, while the delete path sets
			// 103 without data.
			setResult(103, intent);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in findAndSetView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Listens for lock replies broadcast with action reply_message and a CommandType in the "msg"
	 * extra.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.solrelix.broadcast.reply_message")) {
				String phoneNum,data;
				CommandType ct = (CommandType) intent.getSerializableExtra("msg");
				switch (ct) {
					case RE_UNBIND_Y:
						MySharePreferences msp = new MySharePreferences(ActivityAddUser.this, MySharePreferences.SP_SETTING);
						phoneNum = msp.getString(MySharePreferences.USER_PHONE_NUM);
						// Server unbind request built from the stored phone number and the bound
						// lock address; it runs on the thread pool and reports to handler under
						// UNBIND.
						data = EasyConfig.HTTPURL + "basic/web/index.php?r=api/delbang&telephone=" + phoneNum + "&lockmac=" + BluetoothConfig.bindAddress;
						ThreadPoolUtil.execute(new EasyGetThread(handler,data,UNBIND));
						break;
					case RE_UNBIND_N:
						Toast.makeText(ActivityAddUser.this, "解绑失败", Toast.LENGTH_SHORT).show();
						break;
					// This screen sends BIND only after a failed server unbind, so a successful
					// rebind still means the unbind failed.
					case RE_BIND_Y:
						Toast.makeText(ActivityAddUser.this, "解绑失败", Toast.LENGTH_SHORT).show();
						break;
					case RE_BIND_N://数据不同步
						Log.e("Easy_Park", "ActivityAddUser rebindN 数据不同步bug");
						break;
					default:
						break;
				}
			}
		}
	};

	private void findAndSetView(){
		mContext = this;
		// Every later use of device assumes this extra is present.
		device=(Device)getIntent().getSerializableExtra("device");
		backBtn = (ImageView) this.findViewById(R.id.left_back_iv);
		userList = (ListView) this.findViewById(R.id.user_list);
		titleBar = (TextView) this.findViewById(R.id.title_bar);
		addUser = (LinearLayout) this.findViewById(R.id.add_user);
		deviceOwnerLayout = (LinearLayout) this.findViewById(R.id.device_owner_layout);
		deviceOwner = (TextView) this.findViewById(R.id.device_owner);
		shareUserLayout = (LinearLayout) this.findViewById(R.id.share_user_layout);

		Utility.setListViewHeightBasedOnChildren(userList);

		titleBar.setText("设备分享");

		// Non-owners see the owner section with the authorized number instead of the share list.
		if(device.own == 0){
			shareUserLayout.setVisibility(View.GONE);
			deviceOwnerLayout.setVisibility(View.VISIBLE);
			deviceOwner.setText(device.getAuthorizedNum());
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrelix.broadcast.reply_message");
		// Registered on every creation; onDestroy removes it.
		registerReceiver(mReceiver, intentFilter);
	}
}
