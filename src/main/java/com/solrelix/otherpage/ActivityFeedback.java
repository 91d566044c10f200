/*
 * Collects a written feedback message and sends it to the server as a GET request on a pool
 * thread. The submit listener builds the URL from the stored phone number and the encoded text,
 * then hands it to EasyGetThread tagged with FEEDBACK. The reply comes back through the handler,
 * which turns network codes and the JSON "status" field into toast messages.
 */
package com.solrelix.otherpage;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelix.easypark.EasyParkApplication;
import com.solrelix.easypark.R;
import com.solrelix.utils.MyLog;
import com.solrelix.utils.MySharePreferences;
import com.solrelix.utils.ThreadPoolUtil;
import com.solrelix.web.EasyConfig;
import com.solrelix.web.EasyGetThread;

import org.json.JSONObject;

public class ActivityFeedback extends Activity {

	private ImageView backBtn;
	private TextView titleBar;
	private Button submit;
	private EditText content;
	/**
	 * Passed to EasyGetThread and read back from the reply, so the handler can tell which request
	 * a WEB_200 message answers.
	 */
	public static final int FEEDBACK = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		EasyParkApplication.getInstance().addActivity(this);
		findView();
		titleBar.setText("用户反馈");
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only an exactly empty field is refused here; text made only of spaces passes
				// this check and is trimmed to empty before sending.
				if (content.getText().toString().equals("")) {
					Toast.makeText(ActivityFeedback.this, "请填写反馈意见后提交",
							Toast.LENGTH_SHORT).show();
				} else {
					String phoneNum = new MySharePreferences(
							ActivityFeedback.this,
							MySharePreferences.SP_SETTING)
							.getString(MySharePreferences.USER_PHONE_NUM);
					// Only the feedback text goes through Uri.encode, so spaces or '&' in it
					// cannot break the query; the phone number is appended as read from
					// preferences.
					String feedBackUrl = EasyConfig.HTTPURL + "basic/web/index.php?r=api/feedback" + "&phone="
							+ phoneNum
							+ "&feedback="
							+ Uri.encode(content.getText().toString().trim());
					ThreadPoolUtil.execute(new EasyGetThread(handler,
							feedBackUrl, FEEDBACK));
				}
			}
		});
	}

	private void findView() {
		titleBar = (TextView) findViewById(R.id.title_bar);
		backBtn = (ImageView) findViewById(R.id.left_back_iv);
		content = (EditText) findViewById(R.id.editText);
		submit = (Button) findViewById(R.id.button);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created on the UI thread while the activity is built, so handleMessage runs there and can
	 * show toasts for replies posted from the pool thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == EasyConfig.WEB_100) {
				Toast.makeText(ActivityFeedback.this, "请检查网络状况后重新操作",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == EasyConfig.WEB_404) {
				Toast.makeText(ActivityFeedback.this, "找不到地址，请检查网络状况后重新操作",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == EasyConfig.WEB_200) {
				// The reply text has the form id|body; for example 100|{"status":1} gives request
				// id 100 and body {"status":1}.
				int requestId = Integer.parseInt(msg.obj.toString().split(
						"\\|")[0]);
				if (requestId == FEEDBACK) {
					String result = msg.obj.toString().split("\\|")[1];
					MyLog.e("EasyPark", result);
					// Stays -1 only if parsing throws, and that path returns early; any status
					// other than 0 or 1 matches no case and shows nothing.
					int status = -1;
					try {
						status = new JSONObject(result).getInt("status");
					} catch (Exception e) {
						Toast.makeText(ActivityFeedback.this, "数据解析错误",
								Toast.LENGTH_SHORT).show();
						return;
					}
					switch (status) {
					case 0:
						Toast.makeText(ActivityFeedback.this, "反馈提交失败",
								Toast.LENGTH_SHORT).show();
						break;
					case 1:
						Toast.makeText(ActivityFeedback.this, "反馈提交成功",
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}
		}
	};

}
