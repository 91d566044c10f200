/*
 * Checks the lock command protocol from both ends. In the first test, frames built by LockUtil are
 * answered by a LockStub that binds to one phone, and each answer is mapped back to a CommandType
 * through BluetoothConfig.ReplyMsg. In the second test, raw reply frames are fed to the
 * application's ServiceBluetooth, and the test reads which broadcasts it sends. Each test instance
 * gets its own LockStub.
 */
package com.solrelix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solrelix.easypark.EasyParkApplication;
import com.solrelix.stubs.LockStub;
import com.solrelix.utils.CommandType;
import com.solrelix.utils.LockUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockProtocolTest {

    private static final String OWNER = "13800000061";
    private static final String OTHER = "13800000062";
    private final Context app = RuntimeEnvironment.getApplication();
    private final LockStub lock = new LockStub(app, "LOCK-A", "00:11:22:33:AA:BB", 57);

    /** What the app makes of the lock's answer to command ct sent with phone. */
    private CommandType send(String phone, CommandType ct) {
        // Round trip: build the frame for phone and ct, let the lock answer it, and look the
        // answer up with ReplyMsg.get.
        return BluetoothConfig.ReplyMsg.get(lock.answer(new LockUtil().getComand(phone, ct)));
    }

    @Test
    public void lockUtilFramesAndChecksumsAreTheLocks() {
        // Order matters: this first BIND ties the lock to OWNER, which is why OTHER's later bind,
        // request and raise are refused while OWNER's succeed.
        assertEquals(CommandType.RE_BIND_Y, send(OWNER, CommandType.BIND));
        assertEquals(OWNER, lock.boundPhone);
        assertEquals(CommandType.RE_BIND_N, send(OTHER, CommandType.BIND));
        assertEquals(CommandType.RE_REQUEST_COMMAND_Y, send(OWNER, CommandType.REQUEST_COMMAND));
        assertEquals(CommandType.RE_REQUEST_COMMAND_N, send(OTHER, CommandType.REQUEST_COMMAND));
        assertEquals(CommandType.RE_DOWN_Y, send(OWNER, CommandType.DOWN));
        // The state query comes once after DOWN and once after UP, so its answer must follow the
        // lock's last move.
        assertEquals(CommandType.RE_SHENG_JIANG_STATE_N, send(OWNER, CommandType.SHENG_JIANG_STATE));
        assertEquals(CommandType.RE_UP_N, send(OTHER, CommandType.UP));
        assertEquals(CommandType.RE_UP_Y, send(OWNER, CommandType.UP));
        assertEquals(CommandType.RE_SHENG_JIANG_STATE_Y, send(OWNER, CommandType.SHENG_JIANG_STATE));
        // Only the first 18 hex characters of the POWER answer are compared, so the rest of that
        // answer is not checked here.
        assertEquals("48593E060650303537", lock.answer(new LockUtil().getComand(OWNER, CommandType.POWER)).substring(0, 18));
        // Unbinding comes last because OWNER's UNBIND leaves the lock with no bound phone, as the
        // next assertion shows.
        assertEquals(CommandType.RE_UNBIND_N, send(OTHER, CommandType.UNBIND));
        assertEquals(CommandType.RE_UNBIND_Y, send(OWNER, CommandType.UNBIND));
        assertNull(lock.boundPhone);

        // Replacing the final two hex characters with "00" changes the frame's last byte, and the
        // lock must give no answer to such a frame.
        String frame = new LockUtil().getComand(OWNER, CommandType.BIND);
        assertNull(lock.answer(frame.substring(0, frame.length() - 2) + "00"));
    }

    private List<Intent> replies(String... frames) {
        // Pending main-thread work runs first and the recorded broadcasts are cleared next, so the
        // returned list holds only what the frames below cause.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceBluetooth service = ((EasyParkApplication) app).bindService;
        shadowOf((android.app.Application) app).clearBroadcastIntents();
        for (String frame : frames) {
            // Frames are fed one at a time in order, so the broadcasts line up with the inputs
            // that produce one.
            service.notifyDelWithMsg(frame);
        }
        return shadowOf((android.app.Application) app).getBroadcastIntents();
    }

    @Test
    public void repliesAreDispatchedByExactFrameBindPrefixAndPowerDigits() {
        List<Intent> sent = replies(
                "48593E10AA5930303131323233334141424255B6",     // bind yes of 00:11:22:33:AA:BB, an exact key
                "48593e10aa5930303131323233334141434355b6",     // another lock's bind yes, lower case
                "48593E0406435918",
                "48593E0606503037350A",                         // power 75
                "48593E04069959AA");                            // no such reply
        // Five frames give four broadcasts: the last one matches no reply and is dropped, while
        // the second, in lower case and for another lock, must still map to RE_BIND_Y.
        assertEquals(4, sent.size());
        assertEquals(CommandType.RE_BIND_Y, sent.get(0).getSerializableExtra("msg"));
        assertEquals(CommandType.RE_BIND_Y, sent.get(1).getSerializableExtra("msg"));
        assertEquals(CommandType.RE_REQUEST_COMMAND_Y, sent.get(2).getSerializableExtra("msg"));
        assertEquals(CommandType.RE_POWER, sent.get(3).getSerializableExtra("msg"));
        // The level travels as the int extra "power"; the default of 0 makes a missing extra fail
        // this check.
        assertEquals(75, sent.get(3).getIntExtra("power", 0));
    }
}
