/*
 * Landing screen for a logged-out user. Both buttons open their screen for a result under the same
 * request code, and only the LOGIN_OK result code closes this screen and opens the main screen. On
 * creation the screen also registers itself with the application's activity list.
 */
package com.solrelix.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solrelix.easypark.ActivityMain;
import com.solrelix.easypark.EasyParkApplication;
import com.solrelix.easypark.R;

/**
 * @description 未登录时的首页：登录或注册
 */
public class HomeloginActivity extends Activity implements View.OnClickListener {

    private static final int REQUEST_ACCOUNT = 100;
    /**
     * Both child screens share REQUEST_ACCOUNT, so a register screen that returns this code also
     * goes straight to the main screen. Any other result, cancel included, leaves this screen up.
     */
    private static final int LOGIN_OK = 101;          // ActivityLogin 登录成功的结果码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homelogin);
        EasyParkApplication.getInstance().addActivity(this);
        findViewById(R.id.home_login).setOnClickListener(this);
        findViewById(R.id.home_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_login:
                startActivityForResult(new Intent().setClass(this, ActivityLogin.class), REQUEST_ACCOUNT);
                break;
            case R.id.home_register:
                startActivityForResult(new Intent().setClass(this, ActivityRegister.class), REQUEST_ACCOUNT);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACCOUNT && resultCode == LOGIN_OK) {
            startActivity(new Intent().setClass(this, ActivityMain.class));
            // Finishing here takes the landing screen off the back stack, so Back from the main
            // screen does not return to it.
            finish();
        }
    }
}
