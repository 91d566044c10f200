/*
 * Checks the landing screen's routing through its shadow alone: each button starts its screen for
 * a result, and results are handed back by hand, so no register or login screen is ever created.
 * Result 102 from register leaves the landing screen open, while result 101 from login starts
 * ActivityMain and finishes the landing screen.
 */
package com.solrelix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solrelix.easypark.ActivityMain;
import com.solrelix.easypark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeloginActivityTest {

    @Test
    public void opensRegisterAndLoginAndALoginGoesOnToMain() {
        HomeloginActivity home = Robolectric.buildActivity(HomeloginActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);

        home.findViewById(R.id.home_register).performClick();
        ShadowActivity.IntentForResult register = shadow.getNextStartedActivityForResult();
        assertEquals(ActivityRegister.class.getName(), register.intent.getComponent().getClassName());
        shadow.receiveResult(register.intent, 102, null);
        assertFalse(home.isFinishing());
        // Clears queued starts so the intent read after the login click comes from that click.
        shadow.clearNextStartedActivities();

        home.findViewById(R.id.home_login).performClick();
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(ActivityLogin.class.getName(), login.intent.getComponent().getClassName());
        shadow.receiveResult(login.intent, 101, null);
        assertEquals(ActivityMain.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
