/*
 * Changes the account password using an SMS code. One button requests a code for the saved phone
 * number and starts a 60-second countdown tied to that button; the other sends the code and the
 * new password to the server. Both requests run on the thread pool through EasyGetThread and
 * report back through handler, which tells them apart by the request id at the start of msg.obj. A
 * status of 1 logs the user out the same way the account page does: preferences and database
 * tables are wiped and the app is relaunched.
 */
package com.solrelix.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelix.database.DatabaseHelper;
import com.solrelix.easypark.EasyParkApplication;
import com.solrelix.easypark.R;
import com.solrelix.utils.MyLog;
import com.solrelix.utils.MySharePreferences;
import com.solrelix.utils.NetUtil;
import com.solrelix.utils.ThreadPoolUtil;
import com.solrelix.utils.TimerCount;
import com.solrelix.web.EasyConfig;
import com.solrelix.web.EasyGetThread;

import org.json.JSONObject;

public class ActivityChangePassword extends AppCompatActivity {
	private ImageView backBtn;
	private Button changePassword;
	private Button verifyCode;
	private EditText etVerifyCode;
	private EditText newPassword;
	private TextView titleBar;
	private String phoneNumber;
	private static MySharePreferences msp;
	private TimerCount timer;
	/**
	 * Request ids passed to EasyGetThread and read back from the reply. A REQUEST_CODE reply
	 * matches no case in handler, so only GET_CHANGE_STATUS bodies are parsed.
	 */
	private static final int REQUEST_CODE = 100;
	private static final int GET_CHANGE_STATUS = 102;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		EasyParkApplication.getInstance().addActivity(this);
		findView();
		// 60000 ms total in 1000 ms ticks gives 60 ticks; the verify-code button is handed to the
		// timer.
		timer = new TimerCount(60000, 1000, verifyCode);
		titleBar.setText("修改密码");
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		verifyCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a connection, no request is sent and the countdown does not start.
				if (!NetUtil.isNetworkAvailable(ActivityChangePassword.this)) {
					Toast.makeText(ActivityChangePassword.this, "网络连接失败,请检查网络",
							Toast.LENGTH_SHORT).show();
				} else {
					String urlVerify = EasyConfig.HTTPURL + "basic/web/index.php?r=api/message&to="
							+ phoneNumber;
					ThreadPoolUtil.execute(new EasyGetThread(handler, urlVerify,
							REQUEST_CODE));
					// The countdown starts as soon as the request is queued, not when the reply
					// arrives.
					timer.start();
				}
			}
		});
		changePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The code is trimmed before the empty check but the password is not. A password
				// made only of spaces passes here, then fails the pattern below because the
				// trimmed value is empty.
				if (etVerifyCode.getText().toString().trim().length() == 0
						|| newPassword.getText().toString().length() == 0) {
					Toast.makeText(ActivityChangePassword.this, "验证码和密码不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (!newPassword.getText().toString().trim()
						.matches("^[a-zA-Z0-9]\\w{5,}$")) {
					Toast.makeText(ActivityChangePassword.this, "密码以字母数字开头，长度至少6位",
							Toast.LENGTH_SHORT).show();
				} else {
					if (!NetUtil.isNetworkAvailable(ActivityChangePassword.this)) {
						Toast.makeText(ActivityChangePassword.this,
								"网络连接失败,请检查网络", Toast.LENGTH_SHORT).show();
					} else {
						// Only the verify code goes through Uri.encode; the phone number and the
						// trimmed password are appended as they are.
						String urlChangePassword = EasyConfig.HTTPURL + "basic/web/index.php?r=api/setpass&phone="
								+ phoneNumber
								+ "&code="
								+ Uri.encode(etVerifyCode.getText().toString()
										.trim())
								+ "&pp="
								+ newPassword.getText().toString().trim();
						ThreadPoolUtil.execute(new EasyGetThread(handler,
								urlChangePassword, GET_CHANGE_STATUS));
					}
				}
			}
		});
	}

	private void findView() {
		backBtn = (ImageView) findViewById(R.id.left_back_iv);
		titleBar = (TextView) findViewById(R.id.title_bar);
		changePassword = (Button) findViewById(R.id.change_password);
		verifyCode = (Button) findViewById(R.id.get_verify_code);
		etVerifyCode = (EditText) findViewById(R.id.identify_code);
		newPassword = (EditText) findViewById(R.id.new_password);
		msp = new MySharePreferences(ActivityChangePassword.this,
				MySharePreferences.SP_SETTING);
		phoneNumber = msp.getString(MySharePreferences.USER_PHONE_NUM);
	}

	/**
	 * The no-argument Handler binds to the creating thread's Looper, so the UI thread handles
	 * these replies and the toasts.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// On WEB_100 or WEB_404 the countdown is cancelled and reset after the toast.
			if (msg.what == EasyConfig.WEB_100) {
				Toast.makeText(ActivityChangePassword.this,
								"请检查网络状况后重新操作", Toast.LENGTH_SHORT)
								.show();
				timer.cancel();
				timer.Reset();
			} else if (msg.what == EasyConfig.WEB_404) {
				Toast.makeText(ActivityChangePassword.this,
						"找不到地址，请检查网络状况后重新操作",
						Toast.LENGTH_SHORT).show();
				timer.cancel();
				timer.Reset();
			} else if (msg.what == EasyConfig.WEB_200) {
                String result="";
				// obj is "<requestId>|<response body>"
				int requestId = Integer.parseInt(msg.obj.toString().split("\\|")[0]);
				// For obj "102|{\"status\":1}", the split gives id 102, which selects
				// GET_CHANGE_STATUS, and body {"status":1}.
				switch (requestId) {
				case GET_CHANGE_STATUS:
					result = msg.obj.toString().split("\\|")[1];
					MyLog.e("EasyPark", result);
					int status;
					// A body that is not JSON, lacks "status" or holds a non-integer status ends
					// handling here with a toast.
					try {
						JSONObject jo = new JSONObject(result);
						status = jo.getInt("status");
					} catch (Exception e) {
						Toast.makeText(ActivityChangePassword.this, "数据解析错误", Toast.LENGTH_SHORT)
                                .show();
						return;
					}
					// Status 1 logs the user out and relaunches the app; 0, 2 and 3 each only show
					// a toast; any other value does nothing.
					switch (status) {
					case 1:
						Toast.makeText(ActivityChangePassword.this, "密码修改成功",
								Toast.LENGTH_SHORT).show();
						// Same order as the account page's logout: session preferences are cleared
						// and tables deleted before exit, so the relaunched app starts logged out.
						msp.setBoolean(MySharePreferences.LOGIN_STATE, false);
						msp.setString(MySharePreferences.USER_PHONE_NUM, "");
						DatabaseHelper helper = new DatabaseHelper(ActivityChangePassword.this);
						helper.deleteTables();
						EasyParkApplication.getInstance().exit();
						restartApplication();
						break;
					case 0:
						Toast.makeText(ActivityChangePassword.this, "密码修改失败",
								Toast.LENGTH_SHORT).show();
						break;
					case 2:
						Toast.makeText(ActivityChangePassword.this, "验证码错误",
								Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Toast.makeText(ActivityChangePassword.this, "验证码过期",
								Toast.LENGTH_SHORT).show();
						break;

					default:
						break;
					}
					break;

				default:
					break;
				}
			}
		}

	};
	/**
	 * Empties the stored lastDeviceMac, then starts the launch activity with CLEAR_TOP.
	 */
	private void restartApplication() {
		new MySharePreferences(this,
				MySharePreferences.SP_SETTING).setString(
				"lastDeviceMac", "");
		Intent intent = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
