/*
 * Scans for nearby Bluetooth devices, lists those whose names begin with certain letters, and
 * drives the connection to the device the user bonds with. onCreate checks the location setting,
 * registers the receiver and starts discovery. The receiver fills the shared device list, saves a
 * device when bonding completes, and turns link drops into handler messages. BleHandler reacts to
 * numeric message codes (connected, failed, disconnected, data, finish) by updating the activity's
 * flags, its single progress dialog and the AppState singleton. The connecting, reconnecting and
 * active flags are shared between the receiver and the handler.
 */
package com.ixderex.updatemachine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.update.adapter.DeviceListAdapter;
import app.update.common.AppPreferences;
import app.update.common.AppState;
import app.update.common.BluetoothConnection;
import app.update.task.ConnectRunnable;
import app.update.task.DeviceClickListener;
import app.update.task.LocationSettingsListener;
import me.jessyan.autosize.internal.CustomAdapt;
import ui.widget.dialog.util.DialogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that lists discovered devices and steps through bonding, connecting and the first command
 * exchange, with AutoSize scaling taken from CustomAdapt.
 */
@SuppressLint("HandlerLeak")
public class SearchBleActivity extends AppCompatActivity implements CustomAdapt, View.OnClickListener {

    /**
     * List view backed by deviceAdapter, which holds the same list object as devices.
     */
    public ListView deviceListView;
    public LinearLayout backLayout;
    public LinearLayout refreshLayout;

    /**
     * Receives the numeric status codes handled in BleHandler, both from the receiver and from
     * whatever task is given this handler.
     */
    public BleHandler handler;
    /**
     * One reference reused for the search, connect and command dialogs; each create overwrites it,
     * so only the latest dialog can be cancelled through it.
     */
    public Dialog progressDialog;

    /**
     * Found devices in arrival order; because deviceAdapter.devices points to this same list,
     * every add or clear must be followed by notifyDataSetChanged.
     */
    public List<BluetoothDevice> devices;
    public DeviceListAdapter deviceAdapter;

    /**
     * Filled lazily by startScan; stays null on a device without Bluetooth, and every use checks
     * for that.
     */
    public BluetoothAdapter bluetoothAdapter;

    /**
     * Read when a bond completes: only when it is true does the bond lead to a connection attempt.
     * This class only ever clears it.
     */
    public boolean connecting;
    /**
     * Gate for BleHandler: messages that arrive while it is false are dropped, not delayed. It is
     * true from onCreate and onResume until onStop or onDestroy.
     */
    public boolean active;
    /**
     * Set when a bond completes while another device is still connected; the next disconnect
     * message then starts a connection instead of reporting the loss.
     */
    public boolean reconnecting;

    public AppPreferences messageHelper;

    /**
     * Worker started after a successful connection; message 9 interrupts it and clears the
     * reference.
     */
    public Thread connectThread;

    /**
     * Sets up the window and views, offers the location settings if location is off, binds the
     * list and receiver, then starts the first scan.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features have to be requested before setContentView adds content, so this order
        // must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_buletooth);
        DialogUtil.setupWindow(this, true);
        DialogUtil.setupStatusBar(this);

        messageHelper = new AppPreferences(this);
        active = true;
        connecting = false;
        reconnecting = false;
        handler = new BleHandler(this);
        devices = new ArrayList<>();

        deviceListView = findViewById(R.id.lv_ble);
        backLayout = findViewById(R.id.layout_back);
        refreshLayout = findViewById(R.id.layout_refresh);

        //检查手机定位服务是否开启
        int checkGPS;
        try {
            // A missing setting counts as location off, and the user is offered the location
            // settings screen.
            checkGPS = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            checkGPS = Settings.Secure.LOCATION_MODE_OFF;
        }

        // Only LOCATION_MODE_OFF triggers the prompt; cancelling it leaves the scan to run anyway.
        if (checkGPS == Settings.Secure.LOCATION_MODE_OFF) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.tip)).setMessage(getString(R.string.tip_open_ble))
                    .setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.ok), new LocationSettingsListener(this))
                    .show();
        }

        backLayout.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);

        devices.clear();
        deviceAdapter = new DeviceListAdapter(this);
        // The adapter shares this list rather than copying it, so the receiver's adds appear after
        // each notifyDataSetChanged.
        deviceAdapter.devices = devices;
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new DeviceClickListener(this));

        // All seven actions go to the one receiver below, which tells them apart by action string;
        // it must stay registered until onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(receiver, filter);

        startScan();
    }

    /**
     * Shows a toast, asks the connection singleton to disconnect and clears its static instance;
     * any exception is printed and swallowed, so callers go on as if it worked. When reconnecting
     * is set, the following disconnect message restarts the connection.
     */
    public final void disconnectBle() {
        try {
            messageHelper.showToast(getString(R.string.tip_change_conn_ble));
            BluetoothConnection.getInstance().disconnect();
            if (BluetoothConnection.instance != null) {
                BluetoothConnection.instance = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread for each matching broadcast: found devices go into the list, bond
     * changes record the device and may start a connection, discovery start and finish open and
     * close the search dialog, and an ACL drop becomes message 998.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                //同一个设备只添加到列表中一次，避免出现重复的设备
                for (BluetoothDevice d : devices) {
                    // The new device is rejected if any listed device has an empty name or
                    // address. For a list holding a device named "" with address "11", every later
                    // device is dropped.
                    if (d.getName() != null && d.getAddress() != null && (d.getName().length() == 0 || d.getAddress().length() == 0)) {
                        return;
                    }
                    // The new device's own empty name or address is only checked inside this loop,
                    // so on an empty list such a device still reaches the name test below.
                    if (device.getName() != null && device.getAddress() != null && (device.getName().length() == 0 || device.getAddress().length() == 0)) {
                        return;
                    }
                    // Duplicates need both name and address to match: the same address under a new
                    // name is added again as a separate entry.
                    if (device.getName() != null && device.getAddress() != null && (d.getName().equals(device.getName()) && d.getAddress().equals(device.getAddress()))) {
                        return;
                    }
                }

                // Only names of at least two characters are considered, and only the first one
                // decides, in either case. For example "Amp1" and "zeta" are added, while "A" (too
                // short) and "Dev" are not.
                if (device.getName() != null && device.getName().length() > 1) {
                    String name = device.getName();
                    char initial = name.charAt(0);

                    //只添加以 A 开头的设备
                    if (initial == 'A' || initial == 'a') {
                        // The first accepted device closes the search dialog so the list is
                        // visible while discovery goes on; a blank name never reaches this point.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        // Each letter block is the same; since the initial matches at most one
                        // letter, a device is added at most once per broadcast.
                        devices.add(device);
                        deviceAdapter.notifyDataSetChanged();
                    }

                    //只添加以 B 开头的设备
                    if (initial == 'B' || initial == 'b') {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        devices.add(device);
                        deviceAdapter.notifyDataSetChanged();
                    }

                    //只添加以 C 开头的设备
                    if (initial == 'C' || initial == 'c') {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        devices.add(device);
                        deviceAdapter.notifyDataSetChanged();
                    }

                    //只添加以 E 开头的设备
                    if (initial == 'E' || initial == 'e') {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        devices.add(device);
                        deviceAdapter.notifyDataSetChanged();
                    }

                    //只添加以 F 开头的设备
                    if (initial == 'F' || initial == 'f') {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        devices.add(device);
                        deviceAdapter.notifyDataSetChanged();
                    }

                    //只添加以 V 开头的设备
                    if (initial == 'V' || initial == 'v') {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        devices.add(device);
                        deviceAdapter.notifyDataSetChanged();
                    }

                    //只添加以 L 开头的设备
                    if (initial == 'L' || initial == 'l') {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        devices.add(device);
                        deviceAdapter.notifyDataSetChanged();
                    }

                    //只添加以 M 开头的设备
                    if (initial == 'M' || initial == 'm') {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        devices.add(device);
                        deviceAdapter.notifyDataSetChanged();
                    }

                    //只添加以 S 开头的设备
                    if (initial == 'S' || initial == 's') {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        devices.add(device);
                        deviceAdapter.notifyDataSetChanged();
                    }

                    //只添加以 T 开头的设备
                    if (initial == 'T' || initial == 't') {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        devices.add(device);
                        deviceAdapter.notifyDataSetChanged();
                    }

                    //只添加以 R 开头的设备
                    if (initial == 'R' || initial == 'r') {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        devices.add(device);
                        deviceAdapter.notifyDataSetChanged();
                    }
                    //只添加以 Z 开头的设备
                    if (initial == 'Z' || initial == 'z') {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        devices.add(device);
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                int bondState = device.getBondState();
                switch (bondState) {
                    // Bonding failed or was removed: the pending attempt is dropped, and the list
                    // is redrawn only if a listed device shares the name, compared ignoring case.
                    case BluetoothDevice.BOND_NONE:
                        connecting = false;
                        for (BluetoothDevice d : devices) {
                            if (d != null && d.getName().equalsIgnoreCase(device.getName())) {
                                deviceAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        break;
                    // Records the bonded device in the connection singleton, AppState and
                    // preferences under the keys "deviceAddress" and "deviceName", whether or not
                    // a connection follows.
                    case BluetoothDevice.BOND_BONDED:
                        deviceAdapter.notifyDataSetChanged();
                        BluetoothConnection.getInstance().device = device;
                        AppState.getInstance().deviceAddress = device.getAddress();
                        AppState.getInstance().deviceName = device.getName();

                        messageHelper.savePreference(getApplicationContext(), "deviceAddress", device.getAddress());
                        messageHelper.savePreference(getApplicationContext(), "deviceName", device.getName());

                        if (connecting) {
                            //先判断蓝牙是否已连接，如果已连上其他蓝牙，应先断开连接，弹出提示
                            if (AppState.getInstance().connected) {
                                reconnecting = true;
                                disconnectBle();
                            } else {
                                // The connect dialog is opened before the task starts, so a fast
                                // result message finds it and can cancel it.
                                progressDialog = DialogUtil.createProgressDialog(SearchBleActivity.this, getString(R.string.tip_connect_device) + "...", true);
                                progressDialog.show();

                                //开启检测连接任务
                                messageHelper.runHandlerTask(handler);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery may still report as running when this arrives, so it is cancelled
                // explicitly before the search dialog is closed.
                if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // A new dialog is created for each discovery start, including the restart from
                // startScan, replacing the stored reference.
                progressDialog = DialogUtil.createProgressDialog(SearchBleActivity.this, getString(R.string.search) + "...", true);
                progressDialog.show();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                //通知蓝牙已断开
                Message msg = new Message();
                msg.what = 998;
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * If Bluetooth is off, it is only switched on and no discovery starts on this call; a later
     * call, such as from the refresh button, does the scan.
     */
    public final void startScan() {
        if (null == bluetoothAdapter) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            } else {
                // Called from the main thread here (onCreate and onClick), where runOnUiThread
                // runs the clear at once, so the list is empty before the redraw on the next line.
                runOnUiThread(() -> devices.clear());
                deviceAdapter.notifyDataSetChanged();

                // A running discovery is cancelled first, so startDiscovery always begins a fresh
                // pass with an empty list.
                if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                bluetoothAdapter.startDiscovery();
            }
        }
    }

    /**
     * AutoSize scales this screen by height rather than width.
     */
    @Override
    public boolean isBaseOnWidth() {
        return false;
    }

    @Override
    public float getSizeInDp() {
        // Design height in dp that AutoSize maps onto the real screen height.
        return 750f;
    }

    /**
     * Back closes the screen; refresh clears the list and restarts discovery.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_back:
                finish();
                break;
            case R.id.layout_refresh:
                startScan();
                break;
        }
    }

    /**
     * Stops everything the activity started: queued handler messages, discovery, the receiver from
     * onCreate and any open dialog. Receiver and handler touch the views, so none of them may
     * outlive it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        active = false;

        // Removes every pending message and callback; anything sent later is still dropped because
        // active is already false.
        handler.removeCallbacksAndMessages(null);

        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        unregisterReceiver(receiver);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on return, for instance from the location settings, so messages are handled.
        active = true;
    }

    /**
     * Leaving the screen stops discovery and makes the handler drop messages; onResume turns
     * message handling back on but does not scan again.
     */
    @Override
    public void onStop() {
        super.onStop();
        active = false;
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Back closes the screen directly, with no confirmation even during a connection attempt.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //始终保持竖屏
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Any requested orientation is replaced by portrait.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Handler消息类
     */
    @SuppressLint("HandlerLeak")
    public static class BleHandler extends Handler {
        /**
         * Held weakly so messages still in the queue do not keep a finished activity in memory.
         */
        public WeakReference<SearchBleActivity> activityRef;

        public BleHandler(SearchBleActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The reference is read twice and may be cleared in between, so the second null check
            // on the local copy is the one that counts.
            if (activityRef.get() == null) {
                return;
            }
            SearchBleActivity activity = activityRef.get();
            if (activity == null || !activity.active) {
                return;
            }
            // Codes: 9 stops the worker and closes the screen, 996 is a failed connect, 998 a lost
            // link, 997 a made link, 992 data from the device; others are ignored.
            switch (msg.what) {
                // Interrupts the worker before finishing so it stops along with the screen.
                case 9:
                    //结束检测线程并关闭页面
                    if ((activity.connectThread != null)) {
                        activity.connectThread.interrupt();
                        activity.connectThread = null;
                    }
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.cancel();
                    }
                    activity.finish();
                    break;
                // Clears both the local connecting flag and the shared connected state, so the
                // next bond can start over.
                case 996:
                    //连接失败
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.cancel();
                    }
                    activity.connecting = false;
                    AppState.getInstance().connected = false;
                    activity.messageHelper.showToast(activity.getString(R.string.tip_conn_faile));
                    break;
                case 998:
                    //蓝牙已断开
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.cancel();
                    }
                    AppState.getInstance().connected = false;

                    //断开连接，且之前是正在重连的状态，则重新连接该设备
                    if (activity.reconnecting) {
                        activity.reconnecting = false;
                        activity.progressDialog = DialogUtil.createProgressDialog(activity, activity.getString(R.string.tip_connect_device) + "...", true);
                        activity.progressDialog.show();

                        //开启检测连接任务
                        activity.messageHelper.runHandlerTask(activity.handler);
                    } else {
                        activity.connecting = false;
                        activity.messageHelper.showToast(activity.getString(R.string.tip_ble_close));
                    }
                    break;
                // Sends "GETVF;" through the preferences helper, opens a dialog, then starts the
                // worker with this activity; code 9 later ends that worker.
                case 997:
                    //蓝牙已连接
                    activity.connecting = false;
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.cancel();
                    }
                    AppState.getInstance().connected = true;
                    activity.messageHelper.showToast(activity.getString(R.string.tip_ble_connected));

                    //开启命令下发
                    activity.messageHelper.runCommandTask("GETVF;");
                    activity.progressDialog = DialogUtil.createProgressDialog(activity, "......", false);
                    activity.progressDialog.show();

                    activity.connectThread = new Thread(new ConnectRunnable(activity));
                    activity.connectThread.start();
                    break;
                // msg.obj must be a String here; any other object makes the cast throw, while null
                // is skipped.
                case 992:
                    //收到设备返回的数据
                    String data = (String) msg.obj;
                    if (data != null) {
                        if (data.equals("BREAK;")) {
                            // An exact "BREAK;" reply is passed on as code 995 to this same
                            // handler, and parsing below still runs on it.
                            Message message = new Message();
                            message.what = 995;
                            activity.handler.sendMessage(message);
                        }
                        if (data.contains("V") && data.contains("F") && data.indexOf(";", data.indexOf("V")) != -1
                                && data.indexOf("F") < data.length() - 1) {
                            // The reply carries two values: the text between the first "V" and the
                            // next ";", and the text after the first "F" up to the last
                            // character. For "V12;F34;" this gives statusV "12" and statusF "34".
                            // A reply with no ";" after the "V", or cut short after the "F", is skipped.
                            String statusV = data.substring(data.indexOf("V") + 1, data.indexOf(";", data.indexOf("V")));
                            String statusF = data.substring(data.indexOf("F") + 1, data.length() - 1);
                            // Both values overwrite the previous ones in the shared AppState
                            // singleton.
                            AppState.getInstance().statusF = statusF;
                            AppState.getInstance().statusV = statusV;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
