/*
 * Drives whole lock tasks through the screens against a LockStub and the server: binding a found
 * lock, and the refusals from a missing nickname or link, from the lock and from the server. It
 * also covers connecting from the drawer and noticing the lock leave, raising and lowering with
 * the confirm switch off and on, unbinding from the share screen, driving a lock shared with ME,
 * and leaving during an unanswered connect. Helpers wait on background work with waitFor, press
 * the newest dialog's positive button, and read the battery view's level by reflection.
 */
package com.solrelix.fragments;

import static com.solrelix.host.HostApplication.call;
import static com.solrelix.host.HostApplication.loggedIn;
import static com.solrelix.host.HostApplication.type;
import static com.solrelix.host.HostApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrelix.batteryview.BatteryView;
import com.solrelix.bluetooth.BluetoothConfig;
import com.solrelix.bluetooth.ServiceBluetooth;
import com.solrelix.database.DatabaseHelper;
import com.solrelix.easypark.ActivityAddDevice;
import com.solrelix.easypark.ActivityAddUser;
import com.solrelix.easypark.ActivityMain;
import com.solrelix.easypark.R;
import com.solrelix.stubs.LockStub;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {

    private static final String ME = "13800000071";
    private static final String OTHER = "13800000072";
    private final Context app = RuntimeEnvironment.getApplication();
    private final LockStub lock = new LockStub(app, "LOCK-A", "00:11:22:33:AA:BB", 80);

    private static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local variable; polling stops once an intent is recorded.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    private static void toast(String text) {
        // showedToast matches any toast shown so far, not only the newest one as
        // getTextOfLatestToast does.
        waitFor(() -> ShadowToast.showedToast(text));
    }

    private static void confirm() {
        // Acts on the newest dialog, so it must be called only after the dialog in question has
        // opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
    }

    /** The level the battery view shows. */
    private static float power(ActivityMain main) {
        try {
            // powerValue is private in BatteryView, so it is read by reflection; renaming that
            // field turns every level check into an AssertionError.
            Field value = BatteryView.class.getDeclaredField("powerValue");
            value.setAccessible(true);
            return value.getFloat(main.findViewById(R.id.battery_view));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The lock bound to owner, on the lock and the server (shared with ME if owner is another); ME's main screen. */
    private ActivityMain mainWithLock(String owner) throws Exception {
        // The lock is reset to bound to owner and lowered, so each test starts from a known lock
        // state.
        lock.boundPhone = owner;
        lock.up = false;
        call("api/bangnew&phone=" + owner + "&lockmac=" + lock.mac + "&lockname=LOCK-A&locknick=home");
        // Only a lock owned by another number is shared with ME, so ME sees it in the drawer
        // either way.
        if (!owner.equals(ME)) {
            call("api/giveauth&have=" + owner + "&give=" + ME + "&lock=" + lock.mac + "&lockname=LOCK-A&locknick=home");
        }
        loggedIn(ME);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView drawer = main.findViewById(R.id.lv_left_menu);
        // Waits for the drawer to hold exactly the one lock synced from the server.
        waitFor(() -> drawer.getAdapter().getCount() == 1);
        return main;
    }

    /** Picks the lock in the drawer, confirms, and waits until the lock's level shows. */
    private void connect(ActivityMain main) throws Exception {
        shadowOf((ListView) main.findViewById(R.id.lv_left_menu)).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking a drawer item first asks "connect to the lock now?" before any link is made.
        assertEquals("是否立即连接地锁设备", ((TextView) dialog.findViewById(R.id.dlg_text)).getText().toString());
        confirm();
        // 80 is the level this LockStub was built with, so seeing it means the link is up and the
        // lock has answered.
        waitFor(() -> power(main) == 80);
    }

    private ActivityAddDevice connectToBind(ActivityAddDevice adding, LockStub... inRange) {
        // The scan is started first and the locks are put in range after it.
        adding.findViewById(R.id.refresh_devices).performClick();
        LockStub.inRange(app, inRange);
        waitFor(() -> true);
        ListView found = adding.findViewById(R.id.device_list);
        // One row per lock in range, and the first row must be inRange[0], as the next assertion
        // requires.
        assertEquals(inRange.length, found.getAdapter().getCount());
        // Clicking the row view from getView fires SearchDevicesAdapter's own listener, which
        // stores that row's MAC in BluetoothConfig.bindAddress.
        found.getAdapter().getView(0, null, found).performClick();
        assertEquals(inRange[0].mac, BluetoothConfig.bindAddress);
        adding.findViewById(R.id.tv_connect).performClick();
        // Returns once the nickname field shows, which the test takes as the end of the link step.
        waitFor(() -> adding.findViewById(R.id.device_nickname_layout).isShown());
        return adding;
    }

    @Test
    public void bindsAFoundLockThenTheListConnectsIt() throws Exception {
        loggedIn(ME);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowActivity.IntentForResult add = startedForResult(main);
        // Two locks are in range, and the first one, this test's LockStub, is the one bound.
        ActivityAddDevice adding = connectToBind(Robolectric.buildActivity(ActivityAddDevice.class, add.intent).setup().get(),
                lock, new LockStub(app, "LOCK-B", "00:11:22:33:AA:CC", 60));
        type(adding, R.id.device_nickname, "home");
        adding.findViewById(R.id.tv_bind).performClick();
        waitFor(adding::isFinishing);
        // 101 is the result of a successful bind, which the lock, the local store and the server
        // must all record.
        assertEquals(101, shadowOf(adding).getResultCode());
        assertEquals(ME, lock.boundPhone);
        assertEquals("home", new DatabaseHelper(app).getAllDevices().get(0).getDeviceNickName());
        assertTrue(call("api/lockinfo&phone=" + ME).contains(lock.mac));

        // Handing 101 back must make the main screen connect to the new lock by itself: the level
        // appears and the reconnect tip stays hidden with no drawer pick.
        shadowOf(main).receiveResult(add.intent, 101, null);
        waitFor(() -> power(main) == 80);
        assertEquals("home", ((TextView) main.findViewById(R.id.device_nickname)).getText().toString());
        assertFalse(main.findViewById(R.id.reconnect_tip).isShown());
    }

    @Test
    public void bindIsRefusedWithoutNicknameOrLinkByTheLockAndByTheServer() throws Exception {
        loggedIn(ME);
        ActivityAddDevice adding = Robolectric.buildActivity(ActivityAddDevice.class).setup().get();
        // a discovery that another app started ends while this screen shows
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(() -> true);
        adding.findViewById(R.id.tv_bind).performClick();
        // The nickname is checked before the link, so the link message cannot show while the
        // nickname is empty.
        assertEquals("请添加设备昵称", ShadowToast.getTextOfLatestToast());
        type(adding, R.id.device_nickname, "home");
        adding.findViewById(R.id.tv_bind).performClick();
        // With a nickname set but no lock linked, the bind is refused before any lock or server
        // work.
        assertEquals("请连接成功后再进行操作", ShadowToast.getTextOfLatestToast());

        // A lock already bound to OTHER refuses the bind and keeps that binding.
        lock.boundPhone = OTHER;
        connectToBind(adding, lock).findViewById(R.id.tv_bind).performClick();
        toast("绑定失败，请检查该设备是否已被绑定");
        assertEquals(OTHER, lock.boundPhone);

        // The lock is now free, but the server already holds OTHER's binding for this MAC, so the
        // server refuses.
        lock.boundPhone = null;
        call("api/bangnew&phone=" + OTHER + "&lockmac=" + lock.mac + "&lockname=LOCK-A&locknick=theirs");
        adding.findViewById(R.id.tv_bind).performClick();
        toast("网络异常,绑定失败");
        // After the server refuses, the app must undo the lock's binding as well, keep the screen
        // open and store nothing locally.
        waitFor(() -> lock.boundPhone == null);
        assertFalse(adding.isFinishing());
        assertEquals(0, new DatabaseHelper(app).getAllDevices().size());
    }

    @Test
    public void connectsFromTheDrawerAndShowsTheDisconnect() throws Exception {
        ActivityMain main = mainWithLock(ME);
        shadowOf((ListView) main.findViewById(R.id.lv_left_menu)).performItemClick(0);
        confirm();
        // A single idle, with no waiting, shows the state just after the link: connected, with the
        // latest dialog still showing.
        shadowOf(Looper.getMainLooper()).idle();
        // linked: the screen gives the lock its time without holding the main thread
        assertTrue(ServiceBluetooth.isConnected);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The lock starts lowered, so only the raise button stays enabled.
        waitFor(() -> power(main) == 80 && !main.findViewById(R.id.device_close).isEnabled());
        assertTrue(main.findViewById(R.id.device_open).isEnabled());
        assertFalse(main.findViewById(R.id.reconnect_tip).isShown());

        // leave drops the link from the lock's side, after which the screen shows the reconnect
        // tip and refuses commands with the disconnected toast.
        lock.leave();
        waitFor(() -> main.findViewById(R.id.reconnect_tip).isShown());
        main.findViewById(R.id.device_open).performClick();
        assertEquals("设备已断开,请重连", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void raisesAndLowersWithAndWithoutTheConfirmSwitch() throws Exception {
        ActivityMain main = mainWithLock(ME);
        connect(main);
        // No dialog is confirmed, so with the switch untouched the raise runs at once and then
        // disables its own button.
        main.findViewById(R.id.device_open).performClick();
        toast("地锁上升成功");
        assertTrue(lock.up);
        assertFalse(main.findViewById(R.id.device_open).isEnabled());

        main.findViewById(R.id.tab_personcenter).performClick();
        waitFor(() -> main.findViewById(R.id.confirm_action).isShown());
        // Turning on confirm_action in the personal-centre tab makes the next lowering wait for a
        // dialog: the lock stays up until confirm is pressed.
        main.findViewById(R.id.confirm_action).performClick();
        main.findViewById(R.id.tab_device).performClick();
        waitFor(() -> true);
        main.findViewById(R.id.device_close).performClick();
        assertTrue(lock.up);
        confirm();
        toast("地锁下降成功");
        assertFalse(lock.up);
    }

    @Test
    public void unbindsFromTheShareScreenAndRebindsWhenTheServerRefuses() throws Exception {
        ActivityMain main = mainWithLock(ME);
        connect(main);
        main.findViewById(R.id.device_share).performClick();
        ShadowActivity.IntentForResult share = startedForResult(main);
        ActivityAddUser screen = Robolectric.buildActivity(ActivityAddUser.class, share.intent).setup().get();
        // Deleting the server binding first makes the server's unbind fail, and the app must then
        // bind the lock to ME again.
        call("api/delbang&telephone=" + ME + "&lockmac=" + lock.mac);
        screen.findViewById(R.id.cancel_bind).performClick();
        confirm();
        toast("网络异常,解绑失败");
        waitFor(() -> ME.equals(lock.boundPhone));
        assertFalse(screen.isFinishing());

        // With the server binding restored, the second unbind succeeds everywhere: result 104, the
        // lock unbound and empty server lists.
        call("api/bangnew&phone=" + ME + "&lockmac=" + lock.mac + "&lockname=LOCK-A&locknick=home");
        screen.findViewById(R.id.cancel_bind).performClick();
        confirm();
        waitFor(screen::isFinishing);
        assertEquals(104, shadowOf(screen).getResultCode());
        assertNull(lock.boundPhone);
        assertEquals("{\"bind\":[],\"auth\":[]}", call("api/lockinfo&phone=" + ME));

        // Passing 104 back empties the drawer and the local store and shows the reconnect tip.
        shadowOf(main).receiveResult(share.intent, 104, null);
        assertEquals(0, ((ListView) main.findViewById(R.id.lv_left_menu)).getAdapter().getCount());
        assertEquals(0, new DatabaseHelper(app).getAllDevices().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.reconnect_tip).getVisibility());
    }

    @Test
    public void aLockSharedWithMeIsDrivenWithItsOwnersNumber() throws Exception {
        // the lock gives control, and so its level, only to the number it is bound to
        connect(mainWithLock(OTHER));
        // The lock stays bound to OTHER, and connect reached level 80, so ME drove it under
        // OTHER's number.
        assertEquals(OTHER, lock.boundPhone);
    }

    @Test
    public void leavingTheScreenWhileALockDoesNotAnswerEndsTheWait() throws Exception {
        // The lock is only registered on the server; no LockStub has this MAC, so the connect
        // attempt gets no answer.
        call("api/bangnew&phone=" + ME + "&lockmac=00:11:22:33:AA:EE&lockname=LOCK-E&locknick=away");
        loggedIn(ME);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ListView drawer = controller.get().findViewById(R.id.lv_left_menu);
        waitFor(() -> drawer.getAdapter().getCount() == 1);
        shadowOf(drawer).performItemClick(0);
        confirm();
        // There is no assertion: the test passes if twenty seconds of queued work after destroy
        // run without throwing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }
}
