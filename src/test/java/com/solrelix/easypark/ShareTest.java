/*
 * Tests the lock-sharing screen ActivityAddUser against the server reached through call and the
 * local database reached through DatabaseHelper. ownLock registers OWNER's lock and its shares on
 * the server and stores the same lock locally, and shareScreen opens ActivityAddUser with that
 * Device as the "device" extra. The tests add a number picked from contacts, reject OWNER's own
 * number and a malformed number, and remove a shared user by long press. A further test shows only
 * the owner for a lock shared with the user.
 */
package com.solrelix.easypark;

import static com.solrelix.host.HostApplication.call;
import static com.solrelix.host.HostApplication.loggedIn;
import static com.solrelix.host.HostApplication.toast;
import static com.solrelix.host.HostApplication.type;
import static com.solrelix.host.HostApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrelix.database.BindDevices;
import com.solrelix.database.DatabaseHelper;
import com.solrelix.database.Device;
import com.solrelix.sharedevice.ContactsActivity;
import com.solrelix.sharedevice.ContentAddUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static final String OWNER = "13800000031";
    private static final String MAC = "AA:BB:CC:DD:EE:31";
    private final Context app = RuntimeEnvironment.getApplication();

    /** OWNER's lock, on the server and in park.db, shared with the given numbers; as the drawer hands it on. */
    private Device ownLock(String... shared) throws Exception {
        loggedIn(OWNER);
        call("api/bangnew&phone=" + OWNER + "&lockmac=" + MAC + "&lockname=LOCK31&locknick=back%20gate");
        for (String number : shared) {
            call("api/giveauth&have=" + OWNER + "&give=" + number + "&lock=" + MAC + "&lockname=LOCK31&locknick=back%20gate");
        }
        // Shared numbers are stored comma-joined, the form getSharedUserString is later compared
        // against; with no numbers the string is empty.
        new DatabaseHelper(app).addBindDevice(new BindDevices(MAC, "LOCK31", "back gate", "1", String.join(",", shared)));
        // The row is read back rather than built by hand, so the screen gets the fields the
        // database fills in; get(0) relies on this being the only stored lock.
        return new DatabaseHelper(app).getAllDevices().get(0);
    }

    private ActivityAddUser shareScreen(Device device) {
        return Robolectric.buildActivity(ActivityAddUser.class, new Intent(app, ActivityAddUser.class)
                .putExtra("device", device)).setup().get();
    }

    @Test
    public void sharesWithANumberPickedFromContacts() throws Exception {
        ActivityAddUser share = shareScreen(ownLock());
        // The add button starts ContentAddUser for a result. Robolectric only records that intent,
        // so the test builds the screen from it.
        share.findViewById(R.id.add_user).performClick();
        ShadowActivity.IntentForResult add = shadowOf(share).getNextStartedActivityForResult();
        ContentAddUser content = Robolectric.buildActivity(ContentAddUser.class, add.intent).setup().get();

        content.findViewById(R.id.phone_list).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(content).getNextStartedActivityForResult();
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, pick.intent).setup().get();
        // Picking the first contact and handing ContactsActivity's result back to ContentAddUser
        // by hand fills the number field.
        shadowOf(contacts.getListView()).performItemClick(0);
        ShadowActivity picked = shadowOf(contacts);
        shadowOf(content).receiveResult(pick.intent, picked.getResultCode(), picked.getResultIntent());
        TextView number = content.findViewById(R.id.user_phone_number);
        assertEquals("13900000002", number.getText().toString());

        content.findViewById(R.id.add_user).performClick();
        toast("分享成功");
        // The add screen's result is passed back by hand after the success toast, and the share
        // list must then hold one user.
        shadowOf(share).receiveResult(add.intent, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        ListView users = share.findViewById(R.id.user_list);
        assertEquals(1, users.getAdapter().getCount());
        // The share is checked in three places: the on-screen list, the stored shared-user string
        // and the server's lock info for the new number, which must carry the nickname.
        assertEquals("13900000002", new DatabaseHelper(app).getAllDevices().get(0).getSharedUserString());
        assertTrue(call("api/lockinfo&phone=13900000002").contains("\"locknick\":\"back gate\""));

        // OWNER's own number and a seven-digit number are each checked at once after the click, so
        // these refusals happen without waiting on background work.
        type(content, R.id.user_phone_number, OWNER);
        content.findViewById(R.id.add_user).performClick();
        assertEquals("不能分享给本人", ShadowToast.getTextOfLatestToast());
        type(content, R.id.user_phone_number, "1234567");
        content.findViewById(R.id.add_user).performClick();
        assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removesASharedUserByLongPress() throws Exception {
        // Two shared users; removing the first must leave only the second on screen, in storage
        // and on the server.
        ActivityAddUser share = shareScreen(ownLock("13900000001", "13900000002"));
        ListView users = share.findViewById(R.id.user_list);
        View row = users.getAdapter().getView(0, null, users);
        // The row is built directly with getView, and the long press must make its delete view
        // visible before it can be clicked.
        row.findViewById(R.id.item_share_user).performLongClick();
        View delete = row.findViewById(R.id.del_share_user);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        toast("删除成功");
        assertEquals(1, users.getAdapter().getCount());
        assertEquals("13900000002", users.getAdapter().getItem(0));
        assertEquals("13900000002", new DatabaseHelper(app).getAllDevices().get(0).getSharedUserString());
        // The removed number's lock info must hold empty bound and authorised lists.
        assertEquals("{\"bind\":[],\"auth\":[]}", call("api/lockinfo&phone=13900000001"));
        // The removal sets the screen's result to 103, which its caller receives when the screen
        // closes.
        assertEquals(103, shadowOf(share).getResultCode());
    }

    @Test
    public void aLockSharedWithMeShowsItsOwnerWithoutTheShareList() {
        // A hand-built Device with own 0 and an authorised number stands for a lock OWNER shared
        // with the user; nothing is stored for it.
        Device device = new Device();
        device.deviceMac = MAC;
        device.own = 0;
        device.authorizedNum = OWNER;
        ActivityAddUser share = shareScreen(device);
        assertEquals(OWNER, ((TextView) share.findViewById(R.id.device_owner)).getText().toString());
        assertTrue(share.findViewById(R.id.device_owner_layout).isShown());
        // The owner row shows the sharer's number, and the share list is GONE, so it takes no
        // space in the layout.
        assertEquals(View.GONE, share.findViewById(R.id.share_user_layout).getVisibility());
    }
}
