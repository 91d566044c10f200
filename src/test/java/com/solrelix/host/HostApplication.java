package com.solrelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.solrelix.bluetooth.BluetoothConfig;
import com.solrelix.bluetooth.ServiceBluetooth;
import com.solrelix.easypark.ActivityAddDevice;
import com.solrelix.easypark.EasyParkApplication;
import com.solrelix.stubs.ServerStub;
import com.solrelix.utils.MySharePreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of the app's start under Robolectric: it gives the phone what a phone has (BLE,
 * Bluetooth switched on, a fresh process's statics) and, since Robolectric creates no bound
 * service, hands ServiceBluetooth's binder to bindService before EasyParkApplication binds. It runs
 * the server stand-in in-process, with EasyConfig.HTTPURL pointed at it, and gives the phone's
 * contacts provider.
 */
public class HostApplication extends EasyParkApplication {

    public static ServerStub server;
    private static int port;

    @Override
    public void onCreate() {
        try {
            if (server == null) {
                server = new ServerStub(port);
                port = new URL(server.url()).getPort();
                System.setProperty("easypark.httpurl", server.url());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        BluetoothConfig.bindAddress = null;
        BluetoothConfig.bluetoothAdapter = null;
        BluetoothConfig.mBluetoothManager = null;
        BluetoothConfig.mBluetoothGatt = null;
        BluetoothConfig.DEFAULT_CONNECT = BluetoothConfig.BIND_CONNECT;
        ServiceBluetooth.isConnected = false;
        ActivityAddDevice.clickAble = true;
        shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        ServiceBluetooth service = Robolectric.setupService(ServiceBluetooth.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, ServiceBluetooth.class),
                service.onBind(new Intent(this, ServiceBluetooth.class)));
        super.onCreate();
    }

    /** Idles the main looper until the app's background request has answered and cond holds. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            SystemClock.sleep(10);
        }
    }

    /** Waits until the latest toast reads text. */
    public static void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types text into the field id of activity. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Logs phone in, as a past login on this phone left it. */
    public static void loggedIn(String phone) {
        MySharePreferences msp = new MySharePreferences(RuntimeEnvironment.getApplication(), MySharePreferences.SP_SETTING);
        msp.setBoolean(MySharePreferences.LOGIN_STATE, true);
        msp.setString(MySharePreferences.USER_PHONE_NUM, phone);
    }

    /** A GET to the server stand-in, as another phone or the lock's owner elsewhere would make. */
    public static String call(String query) throws IOException {
        try (InputStream in = new URL(server.url() + "basic/web/index.php?r=" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers phone with password on the server stand-in through its SMS code. */
    public static void register(String phone, String password) throws IOException {
        call("api/message&to=" + phone);
        call("api/nycode&phone=" + phone + "&code=" + server.codeSentTo(phone) + "&password=" + password);
    }

    /** The phone's contacts provider, with the phone's two contacts. */
    public static class Contacts extends ContentProvider {
        public static final String[][] PEOPLE = {{"李四", "139 0000 0002"}, {"张三", "13900000001"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            long id = 0;
            for (String[] person : PEOPLE) {
                cursor.addRow(new Object[] {person[0], person[1], 0, ++id});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
