/*
 * Handles a tap in SearchBleActivity's device list: stops any discovery scan, then either starts
 * pairing or, for an already paired device, records it and begins connecting. The activity's
 * connecting flag gates the work, so taps are ignored while it stays set. For a paired device the
 * address and name go to BluetoothConnection, AppState and saved preferences before the connection
 * step.
 */
package app.update.task;

import ui.widget.dialog.util.DialogUtil;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;

import app.update.common.AppState;
import app.update.common.BluetoothConnection;

import com.ixderex.updatemachine.R;
import com.ixderex.updatemachine.SearchBleActivity;

import java.lang.reflect.Method;

public class DeviceClickListener
                implements AdapterView.OnItemClickListener {

    public final SearchBleActivity activity;

    public DeviceClickListener(SearchBleActivity activity) {
        this.activity = activity;
    }

    // On Item Click
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        // Discovery is stopped first because an active scan slows Bluetooth pairing and connection
        // setup.
        if (activity.bluetoothAdapter != null) {
            if (activity.bluetoothAdapter.isDiscovering()) {
                activity.bluetoothAdapter.cancelDiscovery();
            }
        }

        // position indexes the activity's devices list, so that list must be in the same order as
        // the adapter shown.
        BluetoothDevice device = activity.devices.get(position);

        // Try connecting to the Bluetooth device
        if (!activity.connecting) {
            activity.connecting = true;

            // A device in BOND_BONDING matches no case, so that tap only sets connecting.
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_NONE:
                    try {
                        // createBond is called through reflection; any failure is only printed,
                        // and the pairing result is not awaited here.
                        Method method = BluetoothDevice.class.getMethod("createBond");
                        method.invoke(device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case BluetoothDevice.BOND_BONDED:
                    BluetoothConnection.getInstance().device = device;
                    AppState.getInstance().deviceAddress = device.getAddress();
                    AppState.getInstance().deviceName = device.getName();

                    activity.messageHelper.savePreference(activity.getApplicationContext(),
                            "deviceAddress", device.getAddress());
                    activity.messageHelper.savePreference(activity.getApplicationContext(),
                            "deviceName", device.getName());

                    if (activity.connecting) {
                        // With a link already up, reconnecting is flagged and the old link closed
                        // through disconnectBle; otherwise a progress dialog is shown and a
                        // MessageTask is queued with the activity's handler.
                        if (AppState.getInstance().connected) {
                            activity.reconnecting = true;
                            activity.disconnectBle();
                        } else {
                            // show progress dialog
                            activity.progressDialog = DialogUtil.createProgressDialog(activity,
                                     activity.getString(R.string.tip_connect_device) + "...", true);

                            activity.progressDialog.show();

                            // run the task that reports to the handler
                            activity.messageHelper.runHandlerTask(activity.handler);
                        }
                    }
            }
        }
    }
}
