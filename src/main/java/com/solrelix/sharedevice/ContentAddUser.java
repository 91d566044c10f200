/*
 * Shares a lock device with another phone number by asking the server to grant it access. The
 * number is typed in or picked from ContactsActivity, whose result fills the field. The add button
 * checks the number, refuses the user's own number and a missing network, then sends a GET with
 * both numbers and the device details. When the reply has status 1, the handler appends the number
 * to the device's shared users, stores the device and returns it as the result.
 */
package com.solrelix.sharedevice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelix.database.DatabaseHelper;
import com.solrelix.database.Device;
import com.solrelix.easypark.EasyParkApplication;
import com.solrelix.easypark.R;
import com.solrelix.utils.MyLog;
import com.solrelix.utils.MySharePreferences;
import com.solrelix.utils.NetUtil;
import com.solrelix.utils.ThreadPoolUtil;
import com.solrelix.web.EasyConfig;
import com.solrelix.web.EasyGetThread;

import java.util.Arrays;

import org.json.JSONObject;

public class ContentAddUser extends AppCompatActivity {

	private ImageView backBtn;
	private TextView titleBar;
	private Button btnAddUser;
	private EditText userPhone;
	private String phoneNumber;
	private ImageView btnPhoneList;
	private static MySharePreferences msp;
	/**
	 * Used both as the request code for the contact picker and as the request id of the share
	 * call; the two arrive through different callbacks, so the shared value does not clash.
	 */
	private static final int ADD_USER = 100;
	private Device device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_add_user);
		EasyParkApplication.getInstance().addActivity(this);
		findView();
		titleBar.setText("添加用户");
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		btnPhoneList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent();
				intent.setClass(ContentAddUser.this, ContactsActivity.class);
				startActivityForResult(intent, ADD_USER);

			}
		});

		btnAddUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The pattern accepts 11 digits that start with 1 and then 3, 5 or 8, so
				// "13812345678" passes and "12812345678" does not.
				if (userPhone.getText().toString().trim().equals("")
						|| !userPhone
								.getText()
								.toString()
								.trim()
								.matches(
										"^[1][358][0-9]{9}$")
						|| userPhone.getText().toString().trim().length() != 11) {
					Toast.makeText(ContentAddUser.this, "请输入正确手机号码",
							Toast.LENGTH_SHORT).show();
				} else {
					// phoneNumber is the logged-in user's number, read from preferences in
					// findView, so findView must run before this listener can fire.
					if (phoneNumber.equals(userPhone.getText().toString()
							.trim())) {
						Toast.makeText(ContentAddUser.this, "不能分享给本人",
								Toast.LENGTH_SHORT).show();
					} else {
						if (!NetUtil.isNetworkAvailable(ContentAddUser.this)) {
							Toast.makeText(ContentAddUser.this, "网络连接失败,请检查网络",
									Toast.LENGTH_SHORT).show();
						} else {
							// Name and nickname are encoded because they may hold spaces or
							// non-ASCII text; the two numbers and the MAC are appended as they
							// are.
							String urlAddUser = EasyConfig.HTTPURL + "basic/web/index.php?r=api/giveauth"
									+ "&have="
									+ phoneNumber
									+ "&give="
									+ userPhone.getText().toString().trim()
									+ "&lock="
									+ device.getDeviceMac()
									+ "&lockname="
									+ Uri.encode(device.getDeviceName())
									+ "&locknick="
									+ Uri.encode(device.getDeviceNickName());
							ThreadPoolUtil.execute(new EasyGetThread(handler,
									urlAddUser, ADD_USER));

						}
					}
				}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ADD_USER && resultCode == 101) {
			// Result code 101 is what ContactsActivity sets when a contact is tapped, with the
			// number under "PhoneNum".
			userPhone.setText(data.getExtras().getString("PhoneNum"));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void findView() {
		backBtn = (ImageView) findViewById(R.id.left_back_iv);
		titleBar = (TextView) findViewById(R.id.title_bar);

		btnAddUser = (Button) findViewById(R.id.add_user);
		userPhone = (EditText) findViewById(R.id.user_phone_number);
		msp = new MySharePreferences(ContentAddUser.this,
				MySharePreferences.SP_SETTING);
		phoneNumber = msp.getString(MySharePreferences.USER_PHONE_NUM);
		// The caller must pass a Device under "device"; both the share URL and the success branch
		// read it.
		device = (Device) getIntent().getSerializableExtra("device");
		btnPhoneList = (ImageView) findViewById(R.id.phone_list);
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == EasyConfig.WEB_100) {
				Toast.makeText(ContentAddUser.this, "请检查网络状况后重新操作",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == EasyConfig.WEB_404) {
				Toast.makeText(ContentAddUser.this, "找不到地址，请检查网络状况后重新操作",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == EasyConfig.WEB_200) {
				int requestId = Integer.parseInt(msg.obj.toString().split(
						"\\|")[0]);
				if (requestId == ADD_USER) {
					String result = msg.obj.toString().split("\\|")[1];
					MyLog.e("EasyPark", result);
					int status = -1;
					try {
						status = new JSONObject(result).getInt("status");
					} catch (Exception e) {
						Toast.makeText(ContentAddUser.this, "数据解析错误",
								Toast.LENGTH_SHORT).show();
						return;
					}
					switch (status) {
					case 0:
						Toast.makeText(ContentAddUser.this, "分享失败",
								Toast.LENGTH_SHORT).show();
						break;
					case 1:
						Toast.makeText(ContentAddUser.this, "分享成功",
								Toast.LENGTH_SHORT).show();
						
						// Copies the shared-user array into one that is a slot longer and puts the
						// new number last; for ["a","b"] this gives ["a","b",new].
						String[] shareUser = Arrays.copyOf(
								device.getSharedUser(),
								device.getSharedUser().length+1);
						shareUser[shareUser.length-1] = userPhone.getText().toString().trim();

						device.setSharedUser(shareUser);
						Intent intent = new Intent();
						intent.putExtra("device", device);
						// Returns the updated device to the caller with code 101; this does not
						// close the screen.
						setResult(101, intent);
						DatabaseHelper db = new DatabaseHelper(ContentAddUser.this);
						db.updateShareUser(device);
						
						break;
					}
				}
			}
		}
	};
}
