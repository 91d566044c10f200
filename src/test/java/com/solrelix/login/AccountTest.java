package com.solrelix.login;

import static com.solrelix.host.HostApplication.call;
import static com.solrelix.host.HostApplication.loggedIn;
import static com.solrelix.host.HostApplication.register;
import static com.solrelix.host.HostApplication.server;
import static com.solrelix.host.HostApplication.toast;
import static com.solrelix.host.HostApplication.type;
import static com.solrelix.host.HostApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solrelix.database.BindDevices;
import com.solrelix.database.DatabaseHelper;
import com.solrelix.easypark.ActivityMain;
import com.solrelix.easypark.ActivityWelcome;
import com.solrelix.easypark.R;
import com.solrelix.host.HostApplication;
import com.solrelix.utils.MySharePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Reads the same settings file that loggedIn writes and the screens update, so assertions see
     * what the screens stored.
     */
    private final MySharePreferences msp =
            new MySharePreferences(RuntimeEnvironment.getApplication(), MySharePreferences.SP_SETTING);

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails with both class names when the intent targets another screen, rather than later at
        // a cast.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Asks for the SMS code for phone on the screen and types in what arrives. */
    private static void typeCode(Activity screen, int button, int field, String phone) {
        screen.findViewById(button).performClick();
        waitFor(() -> server.codeSentTo(phone) != null);
        type(screen, field, server.codeSentTo(phone));
    }

    /**
     * Returns right after the click without waiting; callers wait on isFinishing or on a toast.
     */
    private static ActivityLogin login(Intent intent, String phone, String password) {
        ActivityLogin login = open(ActivityLogin.class, intent);
        type(login, R.id.username, phone);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void registersWithTheSmsCode() throws Exception {
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        type(register, R.id.tv_phone_num, "13800000001");
        typeCode(register, R.id.verify_code, R.id.identifycode, "13800000001");
        type(register, R.id.password, "abc123");
        register.findViewById(R.id.btn_register).performClick();
        waitFor(register::isFinishing);
        assertEquals(102, shadowOf(register).getResultCode());
        assertEquals("{\"status\":1}", call("api/login&pp=abc123&phone=13800000001"));
    }

    @Test
    public void registerRefusesATakenNumberAndAWrongOrExpiredCode() throws Exception {
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        register("13800000002", "abc123");
        type(register, R.id.tv_phone_num, "13800000002");
        type(register, R.id.identifycode, "123456");
        type(register, R.id.password, "abc123");
        register.findViewById(R.id.btn_register).performClick();
        toast("用户已注册");

        type(register, R.id.tv_phone_num, "13800000001");
        typeCode(register, R.id.verify_code, R.id.identifycode, "13800000001");
        // Chooses a code that differs from the one sent: "000000" unless that was the one sent,
        // then "111111".
        type(register, R.id.identifycode, "000000".equals(server.codeSentTo("13800000001")) ? "111111" : "000000");
        register.findViewById(R.id.btn_register).performClick();
        toast("验证码错误");

        server.codeLifeMillis = -1;
        type(register, R.id.identifycode, server.codeSentTo("13800000001"));
        register.findViewById(R.id.btn_register).performClick();
        toast("验证码已过期");
        // None of the three refusals closes the screen.
        assertFalse(register.isFinishing());
    }

    @Test
    public void logsInFromTheLandingScreenOnToMain() throws Exception {
        register("13800000003", "abc123");
        HomeloginActivity home = Robolectric.buildActivity(HomeloginActivity.class).setup().get();
        home.findViewById(R.id.home_login).performClick();
        // The landing screen starts login for a result; the intent is kept to hand the result
        // back, and the queue is cleared so the later getNextStartedActivity sees only what that
        // result starts.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).clearNextStartedActivities();
        ActivityLogin login = login(asked.intent, "13800000003", "abc123");
        waitFor(login::isFinishing);
        assertEquals(101, shadowOf(login).getResultCode());
        assertTrue(msp.getBoolean(MySharePreferences.LOGIN_STATE));
        assertEquals("13800000003", msp.getString(MySharePreferences.USER_PHONE_NUM));
        // Feeds result 101 back as if the login screen had returned it, after which the landing
        // screen is expected to start ActivityMain.
        shadowOf(home).receiveResult(asked.intent, 101, null);
        assertEquals(ActivityMain.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRefusesAWrongPasswordAndTellsOfAnUnreachableServer() throws Exception {
        register("13800000004", "abc123");
        ActivityLogin login = login(new Intent(RuntimeEnvironment.getApplication(), ActivityLogin.class), "13800000004", "wrong1");
        toast("登录失败");
        server.stop();
        HostApplication.server = null;
        login.findViewById(R.id.login_button).performClick();
        toast("请检查网络状况后重新操作");
        assertFalse(login.isFinishing());
        assertFalse(msp.getBoolean(MySharePreferences.LOGIN_STATE));
    }

    @Test
    public void resetsAForgottenPasswordThenLogsInWithIt() throws Exception {
        register("13800000005", "abc123");
        Context app = RuntimeEnvironment.getApplication();
        ActivityLogin login = open(ActivityLogin.class, new Intent(app, ActivityLogin.class));
        login.findViewById(R.id.forget_password).performClick();
        ActivityForgetPassword forget = open(ActivityForgetPassword.class, shadowOf(login).getNextStartedActivity());
        type(forget, R.id.tv_phone_num, "13800000005");
        typeCode(forget, R.id.verify_code, R.id.identifycode, "13800000005");
        type(forget, R.id.password, "new456");
        forget.findViewById(R.id.btn_register).performClick();
        waitFor(forget::isFinishing);
        assertEquals("密码重设成功", ShadowToast.getTextOfLatestToast());
        ActivityLogin again = login(new Intent(app, ActivityLogin.class), "13800000005", "new456");
        waitFor(again::isFinishing);
        assertEquals(101, shadowOf(again).getResultCode());
    }

    @Test
    public void changesThePasswordThenIsLoggedOut() throws Exception {
        register("13800000006", "abc123");
        loggedIn("13800000006");
        AccountManager account = Robolectric.buildActivity(AccountManager.class).setup().get();
        account.findViewById(R.id.change_password).performClick();
        ActivityChangePassword change = open(ActivityChangePassword.class, shadowOf(account).getNextStartedActivity());
        typeCode(change, R.id.get_verify_code, R.id.identify_code, "13800000006");
        type(change, R.id.new_password, "new456");
        change.findViewById(R.id.change_password).performClick();
        toast("密码修改成功");
        assertFalse(msp.getBoolean(MySharePreferences.LOGIN_STATE));
        // A successful change clears the stored login, leaving the phone as "", and starts the
        // welcome screen.
        assertEquals("", msp.getString(MySharePreferences.USER_PHONE_NUM));
        assertEquals(ActivityWelcome.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        assertEquals("{\"status\":1}", call("api/login&pp=new456&phone=13800000006"));
    }

    @Test
    public void logsOutAndForgetsTheLocks() {
        loggedIn("13800000007");
        Context app = RuntimeEnvironment.getApplication();
        // One stored lock lets the test see logout empty the device table.
        new DatabaseHelper(app).addBindDevice(new BindDevices("AA:BB:CC:DD:EE:01", "LOCK1", "home", "1", ""));
        AccountManager account = Robolectric.buildActivity(AccountManager.class).setup().get();
        assertEquals("13800000007", ((android.widget.TextView) account.findViewById(R.id.account_name)).getText().toString());
        // The assertions follow the click with no wait, so logout is expected to finish on the
        // click itself.
        account.findViewById(R.id.cancel_bind).performClick();
        assertFalse(msp.getBoolean(MySharePreferences.LOGIN_STATE));
        assertEquals("", msp.getString(MySharePreferences.USER_PHONE_NUM));
        assertEquals(0, new DatabaseHelper(app).getAllDevices().size());
        assertEquals(ActivityWelcome.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }
}
