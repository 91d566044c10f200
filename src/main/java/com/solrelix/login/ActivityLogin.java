/*
 * Shows a phone-and-password form. Its login button checks that both fields are non-empty and the
 * network is up, then sends the URL-encoded values in a request run on ThreadPoolUtil through
 * EasyGetThread. The reply reaches the handler tagged LOGIN, and status 1 stores the logged-in
 * flag and phone number in MySharePreferences, sets result code 101 and closes the screen. Failed
 * requests and status 0 only toast. A text link opens ActivityForgetPassword, and the back key
 * closes this screen.
 */
package com.solrelix.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelix.easypark.EasyParkApplication;
import com.solrelix.easypark.R;
import com.solrelix.utils.MyLog;
import com.solrelix.utils.MySharePreferences;
import com.solrelix.utils.NetUtil;
import com.solrelix.utils.ThreadPoolUtil;
import com.solrelix.web.EasyConfig;
import com.solrelix.web.EasyGetThread;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * @description 登录界面
 */
public class ActivityLogin extends Activity {

    /**
     * Tag sent with the login request and matched against the number before '|' in the reply.
     */
    private static final int LOGIN = 100;               // 登陆请求

    private Button login;                               //登陆按钮
    private TextView tvPhoneNum;                        //用户名
    private TextView tvPwd;                             //密码
    private TextView tvForgetPwd;                       //忘记密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        EasyParkApplication.getInstance().addActivity(this); // 将活动添加到活动管理器中

        login = (Button) findViewById(R.id.login_button);
        tvPhoneNum = (TextView) findViewById(R.id.username);
        tvPwd = (TextView) findViewById(R.id.password);
        tvForgetPwd = (TextView) findViewById(R.id.forget_password);

        // 设置登陆按钮的点击事件
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked, in order phone, password, network; the first failure
                // toasts and no request is sent.
                if (tvPhoneNum.getText().toString().trim().equals("")) {
                    Toast.makeText(ActivityLogin.this, "请输入用户姓名", Toast.LENGTH_SHORT).show();
                } else if (tvPwd.getText().toString().trim().equals("")) {
                    Toast.makeText(ActivityLogin.this, "请输入用户密码", Toast.LENGTH_SHORT).show();
                } else if (!NetUtil.isNetworkAvailable(ActivityLogin.this)) {
                    Toast.makeText(ActivityLogin.this, "网络连接失败,请检查网络", Toast.LENGTH_SHORT).show();
                } else {
                    // 当输入无误且网络可用时，请求服务器验证登陆信息
                    String pwd;
                    String phone;
                    try {
                        // Encoding keeps characters such as '&' or '=' in a field from splitting
                        // the query string: 'a&b' is sent as 'a%26b'.
                        pwd = URLEncoder.encode(tvPwd.getText().toString().trim(), "UTF-8");
                        phone = URLEncoder.encode(tvPhoneNum.getText().toString().trim(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        return;
                    }
                    String urlLogin = EasyConfig.HTTPURL + "basic/web/index.php?r=api/login&pp=" +
                            pwd + "&phone=" + phone;
                    ThreadPoolUtil.execute(new EasyGetThread(handler, urlLogin, LOGIN));
                }
            }
        });

        // 设置忘记密码的监听事件
        tvForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started as a plain activity, so nothing is returned to this screen when the
                // reset screen finishes.
                startActivity(new Intent().setClass(ActivityLogin.this, ActivityForgetPassword.class));
            }
        });
    }

    /**
     * handler用于处理在子线程中返回的数据，更新UI使用
     */
    Handler handler = new Handler() {
        // Runs on the main thread, as the no-argument Handler binds to the looper of the thread
        // that creates the activity.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 处理服务器未返回数据
            if (msg.what == EasyConfig.WEB_100) {
                Toast.makeText(ActivityLogin.this, "请检查网络状况后重新操作", Toast.LENGTH_SHORT).show();
            }
            // 处理找不到服务器的情况
            else if (msg.what == EasyConfig.WEB_404) {
                Toast.makeText(ActivityLogin.this, "找不到地址，请检查网络状况后重新操作", Toast.LENGTH_SHORT).show();
            }
            // 处理服务器返回的数据
            else if (msg.what == EasyConfig.WEB_200) {
                // obj is read as '<tag>|<body>': '100|{"status":1}' gives tag 100, equal to LOGIN,
                // and the JSON body.
                if (Integer.parseInt(msg.obj.toString().split("\\|")[0]) == LOGIN) {
                    int status = 0;
                    String result = msg.obj.toString().split("\\|")[1];
                    MyLog.e("EasyPark", result);
                    try {
                        JSONObject jsonResult = new JSONObject(result);
                        status = jsonResult.getInt("status");
                    } catch (Exception e) {
                        Toast.makeText(ActivityLogin.this, "数据解析错误", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only 0 and 1 are handled; any other status shows nothing and leaves the
                    // screen open.
                    switch (status) {
                        case 0:
                            Toast.makeText(ActivityLogin.this, "登录失败", Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(ActivityLogin.this, "登录成功", Toast.LENGTH_SHORT).show();
                            MySharePreferences msp = new MySharePreferences(ActivityLogin.this, MySharePreferences.SP_SETTING);
                            msp.setBoolean(MySharePreferences.LOGIN_STATE, true);       // 更新登录状态
                            // Reads the phone field when the reply arrives, so it stores whatever
                            // the field holds then, trimmed.
                            msp.setString(MySharePreferences.USER_PHONE_NUM, tvPhoneNum.getText().toString().trim());   // 记录登陆手机
                            // 返回登录成功的结果码
                            setResult(101);
                            // Finishing right after setResult hands 101 to a caller that used
                            // startActivityForResult; closing with back leaves the default
                            // canceled result.
                            finish();
                            break;
                    }
                }
            }
        }
    };

    // 获取手机系统的按键事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press event finishes the screen and consumes the key; repeats from a held
        // key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
