package com.solrelix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the parking lock, a BLE device that can't be had here. It stands on Robolectric's
 * Bluetooth shadows: it shows up in discovery, accepts the GATT connection the app makes, offers
 * the lock's service (write ...0002, notify ...0003 with its 2902 descriptor), reads each command
 * frame the app writes and answers it as a notification. It keeps the number it is bound to, its
 * up/down state and its battery level. Frames are hex: 48593C 0E body checksum from the phone,
 * 48593E length body checksum back; the checksum is the XOR of the bytes after the header.
 */
public class LockStub {

    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String mac;
    public final BluetoothDevice device;
    public String boundPhone;
    public boolean up = true;
    public int battery;
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;

    public LockStub(Context context, String name, String mac, int battery) {
        this.mac = mac;
        this.battery = battery;
        device = adapter(context).getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The air between phone and locks: while the phone discovers, each lock answers, then it ends. */
    public static void inRange(Context context, LockStub... locks) {
        if (!adapter(context).isDiscovering()) {
            return;
        }
        for (LockStub lock : locks) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, lock.device));
        }
        adapter(context).cancelDiscovery();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** The lock goes out of range: the link drops. */
    public void leave() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        final BluetoothGattCallback phone = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                phone.onCharacteristicWrite(g, c, status);
                final String reply = answer(hex(shadow.getLatestWrittenBytes()));
                if (reply != null) {
                    air.post(() -> {
                        notify.setValue(bytes(reply));
                        phone.onCharacteristicChanged(gatt, notify);
                    });
                }
            }
        });
        air.post(() -> shadow.notifyConnection(mac));
    }

    /** The reply frame to a command frame, or null for a frame the lock does not take. */
    public String answer(String frame) {
        int end = frame.length() - 2;
        if (!frame.startsWith("48593C0E") || end < 10 || !checksum(frame.substring(6, end)).equals(frame.substring(end))) {
            return null;
        }
        String body = frame.substring(8, end);
        if (body.startsWith("AA") && body.endsWith("55")) {
            String phone = digits(body.substring(2, body.length() - 2));
            if (boundPhone != null && !boundPhone.equals(phone)) {
                return reply("04AA4E55");
            }
            boundPhone = phone;
            return reply("10AA59" + ascii(mac.replace(":", "")) + "55");
        }
        String command = body.substring(0, 4);
        boolean bound = digits(body.substring(4)).equals(boundPhone);
        switch (command) {
            case "0658":
                boundPhone = bound ? null : boundPhone;
                return yesNo(command, bound);
            case "0643":
                return yesNo(command, bound);
            case "0631":
            case "0630":
                up = bound ? command.equals("0631") : up;
                return yesNo(command, bound);
            case "0650":
                return reply("060650" + ascii(String.format("%03d", battery)));
            case "0653":
                return reply("040653" + (up ? "31" : "30"));
            default:
                return null;
        }
    }

    private static String yesNo(String command, boolean yes) {
        return reply("04" + command + (yes ? "59" : "4E"));
    }

    private static String reply(String body) {
        return "48593E" + body + checksum(body);
    }

    private static String checksum(String hex) {
        int sum = 0;
        for (byte b : bytes(hex)) {
            sum ^= b & 0xFF;
        }
        return String.format("%02X", sum);
    }

    /** The phone number sent "3/H": each digit d as the byte 0x3d. */
    private static String digits(String hex) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            out.append(hex.charAt(i + 1));
        }
        return out.toString();
    }

    private static String ascii(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            out.append(String.format("%02X", (int) c));
        }
        return out.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
