/*
 * Lets a user reset a password by phone number. One button validates the number, requests a
 * verification code and starts a 60-second countdown on itself. The other button validates phone,
 * code and new password, then submits them. Each request runs on ThreadPoolUtil through an
 * EasyGetThread that carries the shared handler and an integer tag, and the handler reads that tag
 * back from the reply to tell which request answered. A failed request stops and resets the
 * countdown, and a reply to the reset submission picks a toast by its status, closing the screen
 * on success.
 */
package com.solrelix.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelix.easypark.EasyParkApplication;
import com.solrelix.easypark.R;
import com.solrelix.utils.MyLog;
import com.solrelix.utils.NetUtil;
import com.solrelix.utils.ThreadPoolUtil;
import com.solrelix.utils.TimerCount;
import com.solrelix.web.EasyConfig;
import com.solrelix.web.EasyGetThread;

import org.json.JSONObject;

/**
 * @description 忘记密码
 */
public class ActivityForgetPassword extends Activity implements View.OnClickListener {

    /**
     * Request tags given to EasyGetThread; the handler compares the number before the first '|' in
     * a reply against them, so the two values must stay distinct.
     */
    private static final int VERIFY_CODE = 100;        // 获取验证码
    private static final int GET_REGISTER = 101;       // 提交重设密码

    private Button btnVerifyCode;                       //获取验证码
    private Button btnRegister;                         //提交重设密码
    private TextView tvPhoneNum;                        //手机号码
    private TextView tvPwd;                             //密码
    private TextView tvIdentifyCode;                    //验证码
    /**
     * Assigned in onCreate, started by onClick after a code request is queued, and cancelled and
     * reset by the handler when any request fails.
     */
    private TimerCount timer;                           //计时器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the registration layout, so this screen shares its view ids with
        // ActivityRegister; only the submit button's label is changed below.
        setContentView(R.layout.activity_register);

        EasyParkApplication.getInstance().addActivity(this); // 将活动添加到活动管理器中

        btnVerifyCode = (Button) findViewById(R.id.verify_code);
        btnVerifyCode.setOnClickListener(this);

        // 验证码按钮倒计时60秒
        timer = new TimerCount(60000, 1000, btnVerifyCode);

        btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
        btnRegister.setText("重设密码");
        tvPhoneNum = (TextView) findViewById(R.id.tv_phone_num);
        tvPwd = (TextView) findViewById(R.id.password);
        tvIdentifyCode = (TextView) findViewById(R.id.identifycode);
    }

    /**
     * handler用于处理在子线程中返回的数据，更新UI使用
     */
    Handler handler = new Handler() {
        // Runs on the main thread, because the no-argument Handler in this field initialiser binds
        // to the looper of the thread creating the activity, so the toasts and timer calls here
        // run on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 处理服务器未返回数据
            if (msg.what == EasyConfig.WEB_100) {
                Toast.makeText(ActivityForgetPassword.this, "请检查网络状况后重新操作", Toast.LENGTH_SHORT).show();
                // Runs for a failure of either tag, so a failed reset submission also ends a
                // countdown still running from the code request.
                timer.cancel();     // 取消计时
                timer.Reset();      // 重置按钮显示
            }
            // 处理找不到服务器的情况
            else if (msg.what == EasyConfig.WEB_404) {
                Toast.makeText(ActivityForgetPassword.this, "找不到地址，请检查网络状况后重新操作", Toast.LENGTH_SHORT).show();
                timer.cancel();     // 取消计时
                timer.Reset();      // 重置按钮显示
            }
            // 处理服务器返回的数据
            else if (msg.what == EasyConfig.WEB_200) {
                // A reply's obj is read as '<tag>|<body>': '101|{"status":1}' splits into tag 101,
                // equal to GET_REGISTER, and the JSON body. A reply tagged VERIFY_CODE (100) makes
                // no UI change here.
                if (Integer.parseInt(msg.obj.toString().split("\\|")[0]) == GET_REGISTER) {
                    // A parse failure returns before the switch, so status is 0 at the switch only
                    // when the server sent 0.
                    int status = 0;
                    String result = msg.obj.toString().split("\\|")[1];
                    MyLog.e("EasyPark", result);
                    try {
                        JSONObject jsonResult = new JSONObject(result);
                        // getInt throws when the key is missing or not a number, which lands in
                        // the same catch as malformed JSON.
                        status = jsonResult.getInt("status");
                    } catch (Exception e) {
                        Toast.makeText(ActivityForgetPassword.this, "数据解析错误", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 0 reports a wrong phone number, 1 success, 2 a wrong code and 3 an expired
                    // code; any other value shows nothing and leaves the screen open.
                    switch (status) {
                        case 0:
                            Toast.makeText(ActivityForgetPassword.this, "手机号码错误", Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(ActivityForgetPassword.this, "密码重设成功", Toast.LENGTH_SHORT).show();
                            // Only success closes the screen; the other statuses keep the entered
                            // values so the user can correct them.
                            finish();     // 重设密码成功后关闭当前界面
                            break;
                        case 2:
                            Toast.makeText(ActivityForgetPassword.this, "验证码错误", Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Toast.makeText(ActivityForgetPassword.this, "验证码过期", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }
    };

    /**
     * 点击事件监听响应方法
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Both buttons share this listener and are told apart by view id.
        switch (v.getId()) {
            case R.id.verify_code:
                // The number must be 11 digits, start with 1 and have 1 to 9 as its second digit:
                // '13812345678' passes, while '10812345678' and '1381234567' fail and open a
                // dialog.
                if (tvPhoneNum.getText().toString().trim().equals("")
                        || !tvPhoneNum.getText().toString().trim().matches("^[1][123456789][0-9]{9}$")) {
                    AlertDialog.Builder builder0 = new AlertDialog.Builder(ActivityForgetPassword.this);
                    builder0.setTitle("手机号码错误").setMessage("请输入正确的手机号码")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                    return;
                }

                // Checked after the number, so an invalid number gets the dialog even when
                // offline.
                if (!NetUtil.isNetworkAvailable(ActivityForgetPassword.this)) {
                    Toast.makeText(ActivityForgetPassword.this, "网络连接失败,请检查网络", Toast.LENGTH_SHORT).show();
                    return;
                }   // 检查网络状态

                // 点击获取验证码按钮后，请求获取验证码数据
                String urlVerify = EasyConfig.HTTPURL + "basic/web/index.php?r=api/message&to=" + tvPhoneNum.getText().toString().trim();
                // The reply comes back to handler tagged VERIFY_CODE.
                ThreadPoolUtil.execute(new EasyGetThread(handler, urlVerify, VERIFY_CODE));

                // The countdown starts as soon as the request is queued, before any reply arrives;
                // a WEB_100 or WEB_404 reply cancels it again.
                timer.start();   // 开始验证码按钮倒计时
                break;
            case R.id.btn_register:
                // Checks run in order: phone, code, empty password, password format, network. The
                // first failure toasts and returns, so only one message shows.
                if (tvPhoneNum.getText().toString().trim().equals("")
                        || !tvPhoneNum.getText().toString().trim().matches("^[1][123456789][0-9]{9}$")) {
                    Toast.makeText(ActivityForgetPassword.this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tvIdentifyCode.getText().toString().trim().equals("")) {
                    Toast.makeText(ActivityForgetPassword.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tvPwd.getText().toString().trim().equals("")) {
                    Toast.makeText(ActivityForgetPassword.this, "请输入注册密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // First character a letter or digit, then five or more letters, digits or
                // underscores, so at least 6 in all: 'abc_12' passes, while '_abc12' and 'ab12'
                // fail.
                if (!tvPwd.getText().toString().trim().matches("^[a-zA-Z0-9]\\w{5,}$")) {
                    Toast.makeText(ActivityForgetPassword.this, "密码以字母数字开头，长度至少6位", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!NetUtil.isNetworkAvailable(ActivityForgetPassword.this)) {
                    Toast.makeText(ActivityForgetPassword.this, "网络连接失败,请检查网络", Toast.LENGTH_SHORT).show();
                    return;
                }   // 检查网络状态
                // 点击重设密码按钮后，请求服务器API
                String urlRegister = EasyConfig.HTTPURL + "basic/web/index.php?r=api/setpass&phone=" + tvPhoneNum.getText().toString().trim() +
                        "&code=" + tvIdentifyCode.getText().toString().trim() +
                        "&pp=" + tvPwd.getText().toString().trim();
                // Tagged GET_REGISTER, the only tag the handler's reply branch acts on.
                ThreadPoolUtil.execute(new EasyGetThread(handler, urlRegister, GET_REGISTER));
                break;
            default:
                break;
        }
    }

}
