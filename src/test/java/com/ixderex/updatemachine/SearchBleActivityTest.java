/*
 * Checks the device search screen. It covers discovery starting on open, which found devices get
 * listed and how often, refreshing, and the offer to open location settings. It also covers what
 * tapping a row does for bonded, unbonded and already-connected devices and for a failed
 * connection. Each connect test plays the machine through a Machine and expects GETVF;, then the
 * screen finishing once a status reply has come.
 */
package com.ixderex.updatemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import app.update.common.AppState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchBleActivityTest extends AppTest {

    public static List<String> listed(SearchBleActivity activity) {
        ListView list = activity.findViewById(R.id.lv_ble);
        // Rows are created only when the list is laid out. So the list is measured and given a
        // 1000 by 2000 pixel frame before its children are read, and only rows that fit that frame
        // are counted.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    @Test
    public void searchListsAdmittedDevicesOnceRefreshesAndCloses() throws Exception {
        SearchBleActivity activity = openSearch(launchMain().get()).get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isDiscovering());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        BluetoothDevice machine = device("00:11:22:33:44:01", "Machine-1", BluetoothDevice.BOND_NONE);
        // The same device is found twice to check that it is listed once.
        found(machine);
        found(machine);
        found(device("00:11:22:33:44:02", "zeta", BluetoothDevice.BOND_NONE));
        // Only Machine-1 and zeta are expected, in arrival order; Headset and the single-letter M
        // must be left out.
        found(device("00:11:22:33:44:03", "Headset", BluetoothDevice.BOND_NONE));
        found(device("00:11:22:33:44:04", "M", BluetoothDevice.BOND_NONE));
        List<String> expected = new ArrayList<>();
        expected.add("Machine-1");
        expected.add("zeta");
        assertEquals(expected, listed(activity));

        // Discovery is cancelled first, so the isDiscovering check after the refresh shows that
        // the refresh restarted it.
        adapter.cancelDiscovery();
        activity.findViewById(R.id.layout_refresh).performClick();
        assertTrue(listed(activity).isEmpty());
        assertTrue(adapter.isDiscovering());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationOffOffersItsSettingsThenConnectsOnReturn() throws Exception {
        Machine machine = new Machine();
        // Location is switched off after resetLink turned it on and before the screen opens, so
        // the dialog comes up during creation.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        ActivityController<SearchBleActivity> screen = openSearch(launchMain().get());
        SearchBleActivity activity = screen.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is expected to start the system location settings screen, seen as
        // the action of the next started activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // back from the settings screen, the search screen still connects
        screen.pause().stop().restart().resume();
        found(device("00:11:22:33:44:0A", "Cutter", BluetoothDevice.BOND_BONDED));
        tap(activity, 0);
        assertEquals("GETVF;", machine.read(6));
        machine.reply("V12;F34;");
        waitFor(activity::isFinishing);
    }

    @Test
    public void tapOnBondedDeviceConnectsSavesItAndCloses() throws Exception {
        Machine machine = new Machine();
        SearchBleActivity activity = openSearch(launchMain().get()).get();
        found(device("00:11:22:33:44:05", "Cutter", BluetoothDevice.BOND_BONDED));
        // Tapping a bonded device connects at once. The address and the name are each saved in
        // their own preferences file, named like its key.
        tap(activity, 0);

        assertEquals("GETVF;", machine.read(6));
        // By the time GETVF; is read, the connection is already marked and announced by toast.
        assertTrue(AppState.getInstance().isConnected());
        assertEquals(activity.getString(R.string.tip_ble_connected), ShadowToast.getTextOfLatestToast());
        assertEquals("00:11:22:33:44:05", activity.getSharedPreferences("deviceAddress", Context.MODE_PRIVATE)
                .getString("deviceAddress", null));
        assertEquals("Cutter", activity.getSharedPreferences("deviceName", Context.MODE_PRIVATE)
                .getString("deviceName", null));

        // a reply cut short after "F", then one behind another answer
        machine.reply("V12;F");
        // The pause lets the reader thread deliver the partial reply as a chunk of its own. The
        // screen must keep that half reply, join it with the next chunk and skip the leading OK;.
        Thread.sleep(200);
        machine.reply("OK;V12;F34;");
        waitFor(activity::isFinishing);
        // Both fields come from the joined text: V12; yields 12 and F34; yields 34.
        assertEquals("12", AppState.statusV);
        assertEquals("34", AppState.statusF);
    }

    @Test
    public void tapOnUnbondedDevicePairsThenConnects() throws Exception {
        Machine machine = new Machine();
        SearchBleActivity activity = openSearch(launchMain().get()).get();
        BluetoothDevice device = device("00:11:22:33:44:06", "Cutter", BluetoothDevice.BOND_NONE);
        // With createBond allowed to succeed, the tap is expected to bond the device but not to
        // connect yet, which silent confirms.
        shadowOf(device).setCreatedBond(true);
        found(device);
        tap(activity, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertTrue(machine.silent());

        // The bond-state broadcast is what starts the connection, and GETVF; arrives only after
        // it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals("GETVF;", machine.read(6));
        assertTrue(AppState.getInstance().isConnected());
    }

    @Test
    public void tapWhileConnectedDropsThatLinkFirst() throws Exception {
        Machine first = new Machine();
        SearchBleActivity activity = openSearch(launchMain().get()).get();
        found(device("00:11:22:33:44:07", "Cutter", BluetoothDevice.BOND_BONDED));
        found(device("00:11:22:33:44:08", "Router", BluetoothDevice.BOND_BONDED));
        tap(activity, 0);
        assertEquals("GETVF;", first.read(6));

        // the phone hands out a new socket for the next link
        ShadowBluetoothDevice.reset();
        Machine second = new Machine();
        tap(activity, 1);
        // Tapping another device while linked shows tip_change_conn_ble and closes the first
        // socket. The new link opens only after the ACL-disconnected broadcast, which the test
        // sends by hand.
        assertEquals(activity.getString(R.string.tip_change_conn_ble), ShadowToast.getTextOfLatestToast());
        assertFalse(first.link.isConnected());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertEquals("GETVF;", second.read(6));
        assertEquals("00:11:22:33:44:08", AppState.deviceAddress);
    }

    @Test
    public void failedLinkSaysSoAndAllowsAnotherTap() throws Exception {
        Machine machine = new Machine();
        // The socket is set to throw on connect, so the tap is expected to end in the
        // tip_conn_faile toast with the connected flag still false.
        machine.socket.setConnectException(new IOException("no answer"));
        machine.link.close();
        SearchBleActivity activity = openSearch(launchMain().get()).get();
        found(device("00:11:22:33:44:09", "Cutter", BluetoothDevice.BOND_BONDED));
        tap(activity, 0);
        waitFor(() -> activity.getString(R.string.tip_conn_faile).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppState.getInstance().isConnected());

        // A second tap must try again and fail the same way, for two toasts in total, which shows
        // that a failure leaves the screen ready for another attempt.
        tap(activity, 0);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.tip_conn_faile), ShadowToast.getTextOfLatestToast());
    }

}
