/*
 * Drives ActivityMain's tab bar under Robolectric, with a stored phone number and no active
 * network. It checks that an empty lock list starts ActivityAddDevice for a result and that each
 * tab selects itself and shows only its own page. It also checks that the tabs still switch pages
 * after the activity is recreated, and that the first Back press shows a toast instead of
 * finishing.
 */
package com.solrelix.easypark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.solrelix.utils.MySharePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void eachTabShowsItsPageAndAnEmptyListOpensAddDevice() {
        Context app = RuntimeEnvironment.getApplication();
        new MySharePreferences(app, MySharePreferences.SP_SETTING).setString(MySharePreferences.USER_PHONE_NUM, "13800000000");
        // With no active network the screen has only its locally stored locks, none here, which is
        // why the add-device screen is expected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        assertEquals(ActivityAddDevice.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(main.findViewById(R.id.tab_device).isSelected());
        assertTrue(main.findViewById(R.id.device_open).isShown());

        main.findViewById(R.id.tab_map).performClick();
        // The main looper is idled after each tab click so posted page changes have run before
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.tab_map).isSelected());
        assertFalse(main.findViewById(R.id.tab_device).isSelected());
        assertFalse(main.findViewById(R.id.device_open).isShown());

        main.findViewById(R.id.tab_personcenter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // account_maneger exists only once the personal-centre page is shown; assertNotNull makes
        // a missing view fail clearly instead of throwing on isShown.
        assertNotNull(main.findViewById(R.id.account_maneger));
        assertTrue(main.findViewById(R.id.account_maneger).isShown());

        main.findViewById(R.id.tab_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.device_open).isShown());
        assertFalse(main.findViewById(R.id.account_maneger).isShown());

        // turned: the restored tabs are the ones the tab bar switches
        main = controller.recreate().get();
        // The click goes to the recreated instance, whose map tab must still hide device_open.
        main.findViewById(R.id.tab_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.findViewById(R.id.device_open).isShown());

        // A single Back press only shows the "press again to exit" hint, and the activity must not
        // be finishing after it.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
