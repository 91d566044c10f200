/*
 * Lists the user's parking-lock devices in a side drawer, connects to the chosen one over
 * Bluetooth through the application object, and sends it raise and lower commands. On creation it
 * inflates the views and registers a receiver for three broadcast actions. It then either fetches
 * bind and auth lists from the web, which mHandler writes into the local database, or reads the
 * database directly; both paths end in updateList, which reconnects to the device whose MAC was
 * last saved. Confirming a connection starts a 20-second ProgressTimer; the connected broadcast
 * waits 5 seconds, then setCurrentDevice requests control, and the reply triggers battery and
 * lift-state queries that set the buttons.
 */
package com.solrelix.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelix.adapter.DeviceListAdapter;
import com.solrelix.batteryview.BatteryView;
import com.solrelix.bluetooth.BluetoothConfig;
import com.solrelix.bluetooth.ServiceBluetooth;
import com.solrelix.database.AuthorizedDevices;
import com.solrelix.database.BindDevices;
import com.solrelix.database.DatabaseHelper;
import com.solrelix.database.Device;
import com.solrelix.easypark.ActivityAddDevice;
import com.solrelix.easypark.ActivityAddUser;
import com.solrelix.easypark.EasyParkApplication;
import com.solrelix.easypark.R;
import com.solrelix.otherpage.ConfirmDialog;
import com.solrelix.utils.CommandType;
import com.solrelix.utils.LockUtil;
import com.solrelix.utils.MyLog;
import com.solrelix.utils.MySharePreferences;
import com.solrelix.utils.NetUtil;
import com.solrelix.utils.ThreadPoolUtil;
import com.solrelix.web.EasyConfig;
import com.solrelix.web.EasyGetThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevicesFragment extends Fragment {

    private View devicesLayout;
    private ListView listDevice;

    private DeviceListAdapter deviceListAdapter;

    /**
     * Backing list shared with deviceListAdapter; it is cleared and refilled in place so the
     * adapter keeps the same reference, and each change is followed by notifyDataSetChanged.
     */
    private List<Device> deviceList = new ArrayList<>();
    private ImageView deviceUp;
    private ImageView deviceDown;
    private ImageView deviceIcon;

    private ImageView addDevice;
    private ImageView shareDevice;
    private Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private LinearLayout leftView;
    private BatteryView batteryView;

    private ProgressDialog mProgressDialog;
    private TextView deviceName;
    private ImageView connectStatus;

    /**
     * Static phone number passed into every LockUtil.getComand call; set from the stored user
     * phone when the device's own flag is 1, otherwise from the device's authorized number, and
     * reset to an empty string when a device is deleted.
     */
    public static String phoneControl = "";
    /**
     * Index into deviceList of the selected device, with -1 meaning none; the icon and share
     * handlers check for -1 before indexing.
     */
    private int currentItem = -1;
    private TextView reconectTip;
    /**
     * Mirrors the last statusToggle call; the icon, raise and lower handlers read it to decide
     * whether to act or show a toast.
     */
    private boolean isConnected = false;
    /**
     * Static, but reassigned in findViews each time the view is created.
     */
    private static MySharePreferences msp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        devicesLayout = inflater.inflate(R.layout.fragment_devices, container, false);
        // findViews must run first: listenerSide and setWedgets dereference the view fields it
        // fills, and it also creates msp and progressTimer.
        findViews(devicesLayout);
        listenerSide();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrelix.broadcast.reply_message");
        filter.addAction("com.solrelix.broadcast.bluetooth_connected");
        filter.addAction("com.solrelix.broadcast.bluetooth_not_connected");
        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        getActivity().registerReceiver(mReceiver, filter);

        setWedgets();

        deviceListAdapter = new DeviceListAdapter(getActivity(), deviceList);
        listDevice.setAdapter(deviceListAdapter);
        listDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(leftView);
                // Tapping the entry that is already selected only closes the drawer; a different
                // position marks the UI disconnected and starts connectDevice for it.
                if (currentItem != position) {
                    currentItem = position;
                    statusToggle(false);
                    connectDevice();
                }
            }
        });
        // With a network, the reply comes back to mHandler tagged UPDATE_DB_NET; each handled
        // outcome there (404, 100, 200) ends in updateList, so the list is filled whether the
        // request succeeds or not.
        if (NetUtil.isNetworkAvailable(getActivity())) {
            String updateDBUrl = EasyConfig.HTTPURL + "basic/web/index.php?r=api/lockinfo&phone=" + msp.getString(MySharePreferences.USER_PHONE_NUM);
            ThreadPoolUtil.execute(new EasyGetThread(mHandler, updateDBUrl, UPDATE_DB_NET));
        } else {
            updateList();
        }
        return devicesLayout;
    }

    /**
     * Reloads deviceList from the database. An empty result opens ActivityAddDevice with request
     * code 100, whose result returns to onActivityResult; otherwise the saved lastDeviceMac is
     * matched against each entry. For example, if the saved MAC equals the entry at index 2,
     * currentItem becomes 2 and connectDevice runs.
     */
    public void updateList() {
        deviceList.clear();
        deviceList.addAll(new DatabaseHelper(getActivity()).getAllDevices());
        deviceListAdapter.notifyDataSetChanged();
        if (deviceList.size() == 0) {
            startActivityForResult(new Intent().setClass(getActivity(), ActivityAddDevice.class), 100);
        } else {
            if (msp.containsKey("lastDeviceMac")) {
                String lastDeviceMac = msp.getString("lastDeviceMac");
                int i = 0;
                for (Device device : deviceList) {
                    if (lastDeviceMac.equals(device.getDeviceMac())) {
                        currentItem = i;
                        connectDevice();
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Requires currentItem to be a valid index. If Bluetooth is off it asks the system to enable
     * it; that request is issued on the activity, so its result goes to the activity's
     * onActivityResult, not this fragment's. Enabling is asynchronous, so the isEnabled check
     * below can still be false right after the request, and then only the name and lastDeviceMac
     * are saved without attempting a connection.
     */
    public void connectDevice() {
        //开启蓝牙
        if (!BluetoothConfig.bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // 设置蓝牙可见时长为300秒
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            getActivity().startActivityForResult(intent, 100);
            MyLog.e("EasyPark", "ActivityWelcome:bluetooth on");
        }
        // Any existing link is dropped before bindAddress is changed to the chosen device's MAC.
        if (ServiceBluetooth.isConnected)
            ((EasyParkApplication) getActivity().getApplication()).disconnect();
        //连接蓝牙
        BluetoothConfig.bindAddress = deviceList.get(currentItem).deviceMac;
        final Device device = deviceList.get(currentItem);
        // An own flag of 1 selects the stored user phone; any other value selects the device's
        // authorized number.
        phoneControl = device.own == 1 ? msp.getString(MySharePreferences.USER_PHONE_NUM) : device.getAuthorizedNum();
        Log.e("Easy_Park", phoneControl);
        deviceName.setText(device.getDeviceNickName());
        if (BluetoothConfig.bluetoothAdapter.isEnabled()) {
            // Cancel stores the MAC as the last device without connecting; confirm starts the
            // timeout, sets the connect mode and asks the application to connect.
            final ConfirmDialog dlg = new ConfirmDialog(getActivity(), R.style.MyDialog);
            dlg.show();
            dlg.setDlgContextText("是否立即连接地锁设备");
            dlg.setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceName.setText(device.getDeviceNickName());
                    msp.setString("lastDeviceMac", device.deviceMac);
                    dlg.cancel();
                }
            });
            dlg.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Started before connect so the 20-second timeout covers the whole attempt;
                    // each onTick shows the progress dialog.
                    progressTimer.start();
                    // The bluetooth_connected branch of mReceiver acts only when DEFAULT_CONNECT
                    // equals CONNECT_CONNECT, so this must be set before connect is called.
                    BluetoothConfig.DEFAULT_CONNECT = BluetoothConfig.CONNECT_CONNECT;
                    ((EasyParkApplication) getActivity().getApplication()).connect();
                    dlg.dismiss();
                }
            });
        } else {
            deviceName.setText(device.getDeviceNickName());
            msp.setString("lastDeviceMac", device.deviceMac);
        }
    }

    /**
     * Runs once a link exists. It recomputes phoneControl, sends REQUEST_COMMAND, whose answer
     * arrives as a reply_message broadcast carrying RE_REQUEST_COMMAND_Y or _N, saves the MAC as
     * lastDeviceMac and marks the UI connected without waiting for that answer.
     */
    public void setCurrentDevice(Device device) {
        phoneControl = device.own == 1 ? msp.getString(MySharePreferences.USER_PHONE_NUM) : device.getAuthorizedNum();
        Log.e("Easy_Park", phoneControl);
        deviceName.setText(device.getDeviceNickName());
        Log.e("Easy_Park", "command " + new LockUtil().getComand(phoneControl, CommandType.REQUEST_COMMAND));
        ((EasyParkApplication) getActivity().getApplication()).sendMsg(new LockUtil().getComand(phoneControl, CommandType.REQUEST_COMMAND));
        msp.setString("lastDeviceMac", device.deviceMac);
        statusToggle(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every child activity started here uses request code 100; the result code picks the
        // action.
        if (requestCode == 100) {
            switch (resultCode) {
                //  添加设备成功
                case 101:
                    // The database is reloaded and the last list entry becomes the current device;
                    // with 3 devices, currentItem becomes 2.
                    reFreshDevicesByDb();
                    currentItem = deviceList.size() -1;
                    Device device = deviceList.get(currentItem);
                    setCurrentDevice(device);
                    break;
                //  授权用户成功
                case 103:
                    reFreshDevicesByDb();
                    break;
                //  删除设备成功
                case 104:
                    // Deletes the row matching the current device's MAC and own flag, then removes
                    // it from the list, clears the selection and phoneControl, and resets the name
                    // and a 50 battery level.
                    DatabaseHelper db = new DatabaseHelper(getActivity());
                    db.del(deviceList.get(currentItem).deviceMac,deviceList.get(currentItem).own);
                    deviceList.remove(currentItem);
                    currentItem =  -1;
                    phoneControl = "";
                    deviceName.setText("请连接设备");
                    batteryView.setPower(50F);
                    deviceListAdapter.notifyDataSetChanged();
                    statusToggle(false);
                    break;
                //蓝牙连接
                case 105:
                    // Result 105 only marks the UI disconnected.
                    statusToggle(false);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The receiver is unregistered, the timer cancelled so onFinish cannot fire, and pending
        // handler runnables (the 5-second connect step and the 500 ms state query) cleared so none
        // touch the destroyed views.
        getActivity().unregisterReceiver(mReceiver);
        progressTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private DevicesFragmentCallBack mDevicesFragmentCallBack;

    /**
     * Stores the callback; its call method takes an int flag.
     */
    public void setCallBack(DevicesFragmentCallBack mDevicesFragmentCallBack) {
        this.mDevicesFragmentCallBack = mDevicesFragmentCallBack;
    }

    public interface DevicesFragmentCallBack {
        public void call(int flag);
    }

    /**
     * Sets the initial UI (battery at 60, dimmed, disconnected) and wires one listener that
     * dispatches on view id for the icon, raise, lower and add buttons; the share button gets its
     * own listener.
     */
    public void setWedgets() {
        batteryView.setPower(60F);
        batteryView.setAlpha(0.5f);
        statusToggle(false);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Connected shows a toast, no selection shows a toast, otherwise connectDevice
                    // runs for the current item.
                    case R.id.device_icon:
                        if (isConnected) {
                            Toast.makeText(getActivity(), "设备已连接", Toast.LENGTH_SHORT).show();
                        } else if (currentItem == -1) {
                            Toast.makeText(getActivity(), "请选择设备", Toast.LENGTH_SHORT).show();
                        } else {
                            connectDevice();
                        }
                        break;
                    case R.id.device_open:
                        if (isConnected) {
                            // containsKey is checked first, so a missing CONFIRM_ACTION key means
                            // no confirmation; when true, a dialog must be confirmed before the UP
                            // command is sent.
                            if (msp.containsKey(MySharePreferences.CONFIRM_ACTION) && msp.getBoolean(MySharePreferences.CONFIRM_ACTION)) {
                                final ConfirmDialog dlg = new ConfirmDialog(getActivity(), R.style.MyDialog);
                                dlg.show();
                                dlg.setNegativeButton("取消", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dlg.cancel();
                                    }
                                });
                                dlg.setPositiveButton("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((EasyParkApplication) getActivity().getApplication()).sendMsg(new LockUtil().getComand(phoneControl, CommandType.UP));
                                        dlg.dismiss();
                                    }
                                });
                            } else {
                                ((EasyParkApplication) getActivity().getApplication()).sendMsg(new LockUtil().getComand(phoneControl, CommandType.UP));
                            }
                        } else {
                            // Neither UP nor a dialog is sent while disconnected; only a toast is
                            // shown.
                            Toast.makeText(getActivity(), "设备已断开,请重连", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.device_close:
                        if (isConnected) {
                            // Same flow as the raise button, sending DOWN instead of UP.
                            if (msp.containsKey(MySharePreferences.CONFIRM_ACTION) && msp.getBoolean(MySharePreferences.CONFIRM_ACTION)) {
                                final ConfirmDialog dlg = new ConfirmDialog(getActivity(), R.style.MyDialog);
                                dlg.show();
                                dlg.setNegativeButton("取消", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dlg.cancel();
                                    }
                                });
                                dlg.setPositiveButton("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((EasyParkApplication) getActivity().getApplication()).sendMsg(new LockUtil().getComand(phoneControl, CommandType.DOWN));
                                        dlg.dismiss();
                                    }
                                });
                            } else {
                                ((EasyParkApplication) getActivity().getApplication()).sendMsg(new LockUtil().getComand(phoneControl, CommandType.DOWN));
                            }
                        } else {
                            Toast.makeText(getActivity(), "设备已断开,请重连", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.add_device:
                        // Result code 101 from this screen is handled in onActivityResult by
                        // reloading and selecting the last device.
                        startActivityForResult(new Intent().setClass(getActivity(), ActivityAddDevice.class), 100);
                        break;
                }
            }
        };
        deviceUp.setOnClickListener(clickListener);
        deviceDown.setOnClickListener(clickListener);
        addDevice.setOnClickListener(clickListener);
        deviceIcon.setOnClickListener(clickListener);
        shareDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentItem == -1) {
                    Toast.makeText(getActivity(), "请选择设备", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ActivityAddUser.class);
                    // The current Device goes in the "device" extra, which compiles only if Device
                    // is Serializable or Parcelable; result 103 reloads the list.
                    intent.putExtra("device", deviceList.get(currentItem));
                    startActivityForResult(intent, 100);
                }
            }
        });

    }

    /**
     * Installs the toolbar as the support action bar, which needs the host activity to be an
     * AppCompatActivity or the cast throws ClassCastException.
     */
    private void listenerSide() {
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The drawer callbacks only call super; the toggle draws the drawer icon on the toolbar.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        // Aligns the toggle's icon with the drawer's current open or closed state.
        mDrawerToggle.syncState();
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void findViews(View view) {
        shareDevice = (ImageView) view.findViewById(R.id.device_share);
        addDevice = (ImageView) view.findViewById(R.id.add_device);
        toolbar = (Toolbar) view.findViewById(R.id.device_toolbar);
        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.dl_left);
        listDevice = (ListView) view.findViewById(R.id.lv_left_menu);
        deviceUp = (ImageView) view.findViewById(R.id.device_open);
        deviceDown = (ImageView) view.findViewById(R.id.device_close);
        deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
        batteryView = (BatteryView) view.findViewById(R.id.battery_view);
        leftView = (LinearLayout) view.findViewById(R.id.left_view);
        deviceName = (TextView) view.findViewById(R.id.device_nickname);
        connectStatus = (ImageView) view.findViewById(R.id.connect_status);
        reconectTip = (TextView) view.findViewById(R.id.reconnect_tip);
        // Creates the preferences shared with every other method here; the progress dialog cannot
        // be dismissed by the user, only by the timer or the receiver.
        msp = new MySharePreferences(getActivity(), MySharePreferences.SP_SETTING);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle("友情提示");
        mProgressDialog.setMessage("正在连接设备,请稍后...");
        mProgressDialog.setCancelable(false);
        // 20000 ms total with 1000 ms ticks: onTick shows the dialog about once a second and
        // onFinish reports failure after 20 seconds unless cancelled first.
        progressTimer = new ProgressTimer(20000, 1000, mProgressDialog);
    }


    /**
     * 根据网络状态提示刷新设备列表
     */
    public void reFreshDevices() {
        // Only shows one of two toasts depending on network state; the list itself is not reloaded
        // here.
        if (NetUtil.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), "异步刷新设备列表", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "联网后刷新设备列表", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 从本地数据库获取设备列表
     */
    public void reFreshDevicesByDb() {
        // Unlike updateList, this neither opens the add screen on an empty result nor reconnects;
        // getAllDevices runs twice, once for the logged size.
        DatabaseHelper db = new DatabaseHelper(getActivity());
        deviceList.clear();
        Log.e("Easy_Park", db.getAllDevices().size() + "");
        deviceList.addAll(db.getAllDevices());
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * 控制设备的所有控制按钮的开关功能（与是否处于连接状态同步）
     *
     * @param status 开：true；关：false
     */
    public void statusToggle(boolean status) {
        // The true branch leaves the raise and lower alphas alone; those are set by the lift-state
        // and up/down replies.
        if (status) {
            connectStatus.setImageResource(R.mipmap.connect);
            deviceIcon.setAlpha(1f);
            reconectTip.setVisibility(View.INVISIBLE);
            batteryView.setAlpha(1f);
            isConnected = true;
        } else {
            connectStatus.setImageResource(R.mipmap.disconnect);
            deviceIcon.setAlpha(0.5f);
            reconectTip.setVisibility(View.VISIBLE);
            deviceUp.setAlpha(0.5f);
            deviceDown.setAlpha(0.5f);
            batteryView.setAlpha(0.5f);
            isConnected = false;
        }
    }

    /**
     * 蓝牙连接超时计时
     */
    ProgressTimer progressTimer;
    /**
     * Cancelled by the successful connect runnable, the not_connected broadcast and onDestroyView;
     * if none happen within 20 seconds, onFinish shows the failure toast, marks the UI
     * disconnected and dismisses the dialog.
     */
    private class ProgressTimer extends CountDownTimer {
        private ProgressDialog progressDialog;

        public ProgressTimer(long millisInFuture, long countDownInterval, ProgressDialog progressDialog) {
            super(millisInFuture, countDownInterval);
            this.progressDialog = progressDialog;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            progressDialog.show();
        }

        @Override
        public void onFinish() {
            Toast.makeText(getActivity(), "蓝牙连接失败", Toast.LENGTH_SHORT).show();
            statusToggle(false);
            progressDialog.dismiss();
        }
    }

    /**
     * Tag handed to EasyGetThread and compared with the prefix of a 200 reply to recognize the
     * device-list request.
     */
    private static final int UPDATE_DB_NET = 34;
    /**
     * 取得返回数据
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // A reply can arrive after the fragment is detached; getActivity then returns null and
            // the message is dropped.
            if (getActivity() == null) return;
            switch (msg.what) {
                case EasyConfig.WEB_404:
                    Toast.makeText(getActivity(), "找不到地址，请检查网络状况后重新操作", Toast.LENGTH_SHORT).show();
                    updateList();
                    break;
                case EasyConfig.WEB_100:
                    Toast.makeText(getActivity(), "请检查网络状况后重新操作", Toast.LENGTH_SHORT).show();
                    updateList();
                    break;
                case EasyConfig.WEB_200:
                    // The 200 reply is a string of the form tag|json; split takes a regex, so the
                    // pipe is escaped. For "34|{...}", part 0 parses to 34, matching
                    // UPDATE_DB_NET, and part 1 is the JSON.
                    if (Integer.parseInt(msg.obj.toString().split("\\|")[0]) == UPDATE_DB_NET) {
                        String jsonStr = msg.obj.toString().split("\\|")[1];
                        List<BindDevices> bindDevices = new ArrayList<>();
                        List<AuthorizedDevices> authDevices = new ArrayList<>();
                        try {
                            Log.e("Easy_Park", jsonStr);
                            // Expects an object with "bind" and "auth" arrays whose elements carry
                            // the named string fields; any missing key throws, the catch shows a
                            // toast and updateTables is skipped, so the database keeps its old
                            // rows.
                            JSONObject strJson = new JSONObject(jsonStr);
                            JSONArray arrBind = strJson.getJSONArray("bind");
                            JSONArray arrAuth = strJson.getJSONArray("auth");
                            for (int i = 0; i < arrBind.length(); i++) {
                                JSONObject bindJson = arrBind.getJSONObject(i);
                                BindDevices bindDevice = new BindDevices(bindJson.getString("lockmac"), bindJson.getString("lockname"), bindJson.getString("locknick"), bindJson.getString("time"), bindJson.getString("give"));
                                bindDevices.add(bindDevice);
                            }
                            for (int i = 0; i < arrAuth.length(); i++) {
                                JSONObject authJson = arrAuth.getJSONObject(i);
                                // The constructor takes "give" first here, while BindDevices takes
                                // it last.
                                AuthorizedDevices authDevice = new AuthorizedDevices(authJson.getString("give"), authJson.getString("lockmac"), authJson.getString("lockname"), authJson.getString("locknick"), authJson.getString("time"));
                                authDevices.add(authDevice);
                            }
                            new DatabaseHelper(getActivity()).updateTables(bindDevices, authDevices);
                        } catch (Exception ex) {
                            Toast.makeText(getActivity(), "数据解析错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Runs whether or not parsing succeeded or the tag matched, so the list always
                    // shows the current database contents.
                    updateList();
                    break;
            }
        }
    };

    /**
     * 注册广播 接收蓝牙端公共的数据并进行处理
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reply broadcasts carry the parsed CommandType in the "msg" extra.
            if (action.equals("com.solrelix.broadcast.reply_message")) {
                CommandType ct = (CommandType) intent.getSerializableExtra("msg");
                switch (ct) {
                    case RE_REQUEST_COMMAND_Y:
                        ((EasyParkApplication) getActivity().getApplication()).sendMsg(new LockUtil().getComand(phoneControl, CommandType.POWER));
                        // Once control is granted, the battery is queried at once and the lift
                        // state 500 ms later; posting through mHandler lets onDestroyView cancel
                        // the delayed query.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((EasyParkApplication) getActivity().getApplication()).sendMsg(new LockUtil().getComand(phoneControl, CommandType.SHENG_JIANG_STATE));
                            }
                        }, 500l);
                        break;
                    case RE_REQUEST_COMMAND_N:
                        Toast.makeText(getActivity(), "获得控制权失败", Toast.LENGTH_SHORT).show();
                        break;
                    case RE_UP_Y:
                        Toast.makeText(getActivity(), "地锁上升成功", Toast.LENGTH_SHORT).show();
                        // After a raise, raise is disabled and dimmed and lower is enabled; the
                        // lower-success case below does the opposite.
                        deviceIcon.setImageResource(R.mipmap.app_icon);
                        deviceUp.setEnabled(false);
                        deviceUp.setClickable(false);
                        deviceUp.setAlpha(0.5f);
                        deviceDown.setEnabled(true);
                        deviceDown.setClickable(true);
                        deviceDown.setAlpha(1f);
                        break;
                    case RE_UP_N:
                        Toast.makeText(getActivity(), "地锁上升失败", Toast.LENGTH_SHORT).show();
                        break;
                    case RE_DOWN_Y:
                        Toast.makeText(getActivity(), "地锁下降成功", Toast.LENGTH_SHORT).show();
                        deviceIcon.setImageResource(R.mipmap.lock_down);
                        deviceDown.setEnabled(false);
                        deviceDown.setClickable(false);
                        deviceUp.setEnabled(true);
                        deviceUp.setClickable(true);
                        deviceUp.setAlpha(1f);
                        deviceDown.setAlpha(0.5f);
                        break;
                    case RE_DOWN_N:
                        Toast.makeText(getActivity(), "地锁下降失败", Toast.LENGTH_SHORT).show();
                        break;
                    case RE_POWER:
                        // The integer extra defaults to 0 when absent and is widened to float for
                        // setPower.
                        float power = intent.getIntExtra("power", 0);
                        batteryView.setPower(power);
                        break;
                    case RE_SHENG_JIANG_STATE_Y:
                        // Reported lift state sets the same UI as a successful raise; the _N case
                        // below sets the same UI as a successful lower.
                        deviceIcon.setImageResource(R.mipmap.app_icon);
                        deviceUp.setEnabled(false);
                        deviceUp.setClickable(false);
                        deviceUp.setAlpha(0.5f);
                        deviceDown.setEnabled(true);
                        deviceDown.setClickable(true);
                        deviceDown.setAlpha(1f);
                        break;
                    case RE_SHENG_JIANG_STATE_N:
                        //地锁已经降下
                        deviceIcon.setImageResource(R.mipmap.lock_down);
                        deviceDown.setEnabled(false);
                        deviceDown.setClickable(false);
                        deviceUp.setEnabled(true);
                        deviceUp.setClickable(true);
                        deviceUp.setAlpha(1f);
                        deviceDown.setAlpha(0.5f);
                        break;
                }
            }
            // Connection failure dismisses the dialog, stops the timeout, shows a toast and marks
            // the UI disconnected.
            if (action.equals("com.solrelix.broadcast.bluetooth_not_connected")) {
                  mProgressDialog.dismiss();
                  progressTimer.cancel();
                  Toast.makeText(getActivity(),"蓝牙连接失败",Toast.LENGTH_SHORT).show();
                statusToggle(false);
            } else if (action.equals("com.solrelix.broadcast.bluetooth_connected")) {
                // 连接命令
                if (BluetoothConfig.DEFAULT_CONNECT == BluetoothConfig.CONNECT_CONNECT) {
                    // Waits 5 seconds and rechecks ServiceBluetooth.isConnected; if the link
                    // dropped, it returns and the still-running timer reports failure. Otherwise
                    // it ends the progress UI and calls setCurrentDevice for currentItem.
                    Log.e("Easy_Park", "device fragment bluetooth connected");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!ServiceBluetooth.isConnected) return;
                            mProgressDialog.dismiss();
                            Toast.makeText(getActivity(),"蓝牙连接成功",Toast.LENGTH_SHORT).show();
                            progressTimer.cancel();
                            setCurrentDevice(deviceList.get(currentItem));
                        }
                    }, 5000L);
                }
            }
        }
    };

}
