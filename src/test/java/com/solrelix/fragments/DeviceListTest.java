/*
 * Checks that ActivityMain fills the drawer from the server when online and from the local
 * database when offline, and that a failed lock-info request leaves the stored locks shown. The
 * server is seeded through call with one lock owned by the user and shared with two numbers, plus
 * one lock owned by another number and shared with the user. check states what both the stored
 * rows and the drawer must hold.
 */
package com.solrelix.fragments;

import static com.solrelix.host.HostApplication.call;
import static com.solrelix.host.HostApplication.loggedIn;
import static com.solrelix.host.HostApplication.toast;
import static com.solrelix.host.HostApplication.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.solrelix.database.BindDevices;
import com.solrelix.database.DatabaseHelper;
import com.solrelix.database.Device;
import com.solrelix.easypark.ActivityMain;
import com.solrelix.easypark.R;
import com.solrelix.host.HostApplication;
import com.solrelix.web.EasyGetThread;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /**
     * The lock shared with the user comes first and the user's own lock second. The shared lock
     * names its owner, and the own lock lists both numbers it is shared with, in share order.
     */
    private static void check(List<Device> devices) {
        assertEquals(2, devices.size());
        Device shared = devices.get(0);
        assertEquals(0, shared.own);
        assertEquals("garage", shared.getDeviceNickName());
        assertEquals("13800000022", shared.getAuthorizedNum());
        Device mine = devices.get(1);
        assertEquals(1, mine.own);
        assertEquals("home", mine.getDeviceNickName());
        assertArrayEquals(new String[] {"13800000022", "13800000023"}, mine.getSharedUser());
    }

    @Test
    public void syncsLocksOnlineAndReadsThemOffline() throws Exception {
        call("api/bangnew&phone=13800000021&lockmac=AA:BB:CC:DD:EE:01&lockname=LOCK1&locknick=home");
        call("api/giveauth&have=13800000021&give=13800000022&lock=AA:BB:CC:DD:EE:01&lockname=LOCK1&locknick=home");
        call("api/giveauth&have=13800000021&give=13800000023&lock=AA:BB:CC:DD:EE:01&lockname=LOCK1&locknick=home");
        call("api/bangnew&phone=13800000022&lockmac=AA:BB:CC:DD:EE:02&lockname=LOCK2&locknick=garage");
        call("api/giveauth&have=13800000022&give=13800000021&lock=AA:BB:CC:DD:EE:02&lockname=LOCK2&locknick=garage");
        loggedIn("13800000021");
        Context app = RuntimeEnvironment.getApplication();

        ActivityMain online = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView drawer = online.findViewById(R.id.lv_left_menu);
        // The sync finishes in the background, so the test waits until the drawer shows both locks
        // before reading the database.
        waitFor(() -> drawer.getAdapter().getCount() == 2);
        check(new DatabaseHelper(app).getAllDevices());
        // No activity may start, because a non-empty list must not open the add-device screen.
        assertNull(shadowOf(online).getNextStartedActivity());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The server binding is deleted after going offline, so a drawer that still shows both
        // locks proves they came from the database.
        call("api/delbang&telephone=13800000021&lockmac=AA:BB:CC:DD:EE:01");
        ActivityMain offline = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView offlineDrawer = offline.findViewById(R.id.lv_left_menu);
        // The drawer is read with no wait, so the offline list must already be filled once setup
        // returns.
        assertEquals(2, offlineDrawer.getAdapter().getCount());
        check(java.util.Arrays.asList((Device) offlineDrawer.getAdapter().getItem(0), (Device) offlineDrawer.getAdapter().getItem(1)));
    }

    @Test
    public void aSyncTheServerAnswersWithAnErrorShowsTheStoredLocks() {
        loggedIn("13800000024");
        Context app = RuntimeEnvironment.getApplication();
        // With no network at setup, the only lock-info request is the one the test sends by hand
        // below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // frag_default holds the DevicesFragment whose mHandler receives request results.
        DevicesFragment devices = (DevicesFragment) main.getFragmentManager().findFragmentById(R.id.frag_default);
        // This lock is stored after setup, so it can reach the drawer only through the fragment's
        // reaction to the failed request.
        new DatabaseHelper(app).addBindDevice(new BindDevices("AA:BB:CC:DD:EE:04", "LOCK4", "home", "4", ""));
        // the fragment's own lockinfo request (type 34), sent where the server answers 404
        new EasyGetThread(devices.mHandler, HostApplication.server.url() + "basic/web/index.php?r=api/none", 34).run();
        // The toast shown is the address-not-found message, after which the drawer must list the
        // one stored lock.
        toast("找不到地址，请检查网络状况后重新操作");
        assertEquals(1, ((ListView) main.findViewById(R.id.lv_left_menu)).getAdapter().getCount());
    }
}
