/*
 * Launches the app as a launcher would and checks where ActivityWelcome sends it. A logged-out
 * start goes to the landing screen, a stored login flag of true goes to the main screen, and with
 * Bluetooth off the system enable request comes first. launch resolves the package's launch
 * intent, asserts that it names ActivityWelcome, and advances the main looper three seconds so
 * delayed routing has run.
 */
package com.solrelix.easypark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solrelix.login.HomeloginActivity;
import com.solrelix.utils.MySharePreferences;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivityWelcome.class.getName(), launch.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(ActivityWelcome.class, launch).setup().get();
        // idleFor runs every task posted within three seconds of looper time without real waiting,
        // so routing must happen inside that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return welcome;
    }

    @Test
    public void loggedOutReachesTheLandingScreen() {
        Activity welcome = launch();
        assertEquals(HomeloginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // The welcome screen must finish after routing, so Back does not return to it.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void loggedInReachesTheMainScreen() {
        // Only LOGIN_STATE is set here, and that flag alone must pick the main screen.
        new MySharePreferences(RuntimeEnvironment.getApplication(), MySharePreferences.SP_SETTING)
                .setBoolean(MySharePreferences.LOGIN_STATE, true);
        assertEquals(ActivityMain.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffIsAskedOnThenRoutes() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        ShadowActivity welcome = shadowOf(launch());
        ShadowActivity.IntentForResult ask = welcome.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // Refusing Bluetooth still routes on: a RESULT_CANCELED answer leads to the landing
        // screen.
        welcome.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals(HomeloginActivity.class.getName(), welcome.getNextStartedActivity().getComponent().getClassName());
    }
}
