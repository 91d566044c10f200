/*
 * Shows the account page: the saved phone number, a link to the change-password screen, a back
 * button and a logout action. Logout clears the login flag and phone number in the settings
 * preferences and deletes the local database tables. It then finishes all tracked activities
 * through the application and starts the launch activity with the saved device MAC cleared.
 */
package com.solrelix.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrelix.database.DatabaseHelper;
import com.solrelix.easypark.EasyParkApplication;
import com.solrelix.easypark.R;
import com.solrelix.utils.MySharePreferences;

public class AccountManager extends AppCompatActivity {

  private TextView accountName;
  private RelativeLayout changePassword;
  private static MySharePreferences msp;
  private ImageView backBtn;
  private TextView titleBar;
  private TextView logoutBtn;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_manager);
    // Registered so that EasyParkApplication.exit can finish this screen during logout.
    EasyParkApplication.getInstance().addActivity(this);
    // Must run before the next line, because findView creates msp.
    findView();
    accountName.setText(msp.getString(MySharePreferences.USER_PHONE_NUM));
    changePassword.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(new Intent().setClass(AccountManager.this,
            ActivityChangePassword.class));
      }
    });
    titleBar.setText("账户管理");
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    logoutBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Session state is cleared before exit so that the launch activity starts up logged out.
        msp.setBoolean(MySharePreferences.LOGIN_STATE, false);
        msp.setString(MySharePreferences.USER_PHONE_NUM, "");
        DatabaseHelper helper = new DatabaseHelper(AccountManager.this);
        helper.deleteTables();
        // exit finishes the tracked activities and starts the launch activity; restartApplication
        // below also empties lastDeviceMac and starts it once more.
        EasyParkApplication.getInstance().exit();
        restartApplication();
      }
    });
  }

  private void findView() {
    backBtn = (ImageView) findViewById(R.id.left_back_iv);
    logoutBtn = (TextView) findViewById(R.id.cancel_bind);
    accountName = (TextView) findViewById(R.id.account_name);
    changePassword = (RelativeLayout) findViewById(R.id.change_password);
    titleBar = (TextView) findViewById(R.id.title_bar);
    msp = new MySharePreferences(this, MySharePreferences.SP_SETTING);
  }
  /**
   * Empties the stored lastDeviceMac, then starts the launch activity with CLEAR_TOP.
   */
  private void restartApplication() {
    new MySharePreferences(this, MySharePreferences.SP_SETTING)
            .setString("lastDeviceMac", "");
    Intent intent = getBaseContext().getPackageManager()
            .getLaunchIntentForPackage(getPackageName());
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }
}
