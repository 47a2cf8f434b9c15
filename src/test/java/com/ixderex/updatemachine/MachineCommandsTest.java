/*
 * Checks how the main screen deals with a linked machine. It covers the version read on return and
 * the jog buttons, which send a move command on press and a stop byte on release. It also covers
 * the reaction to a dropped ACL link.
 */
package com.ixderex.updatemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.update.common.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MachineCommandsTest extends AppTest {

    @Test
    public void mainScreenReadsTheMachineVersionOnReturn() throws Exception {
        MainActivity main = linkedMain(new Machine(), "2.1").get();
        assertEquals("2.1", main.currentVersion);
    }

    static void touch(MainActivity main, int id, int action) {
        long now = SystemClock.uptimeMillis();
        // Builds one touch event at point (10,10) with equal down and event times; only the action
        // differs between press and release.
        main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void holdingJogButtonsMovesTheHeadOnlyWithALink() throws Exception {
        Machine machine = new Machine();
        MainActivity main = linkedMain(machine, "2.1").get();
        int[] buttons = {R.id.ib_xless, R.id.ib_xadd, R.id.ib_yless, R.id.ib_yadd};
        // Pairs with buttons by index: x-less sends THCH2;, x-add THCH1;, y-less THCH3; and y-add
        // THCH4;. Each command is six bytes, matching read(6).
        String[] commands = {"THCH2;", "THCH1;", "THCH3;", "THCH4;"};
        for (int i = 0; i < buttons.length; i++) {
            touch(main, buttons[i], MotionEvent.ACTION_DOWN);
            assertEquals(commands[i], machine.read(6));
            touch(main, buttons[i], MotionEvent.ACTION_UP);
            assertEquals("@", machine.read(1));
        }

        // With the connected flag cleared, the same press and release must write nothing, which
        // silent checks.
        AppState.getInstance().setConnected(false);
        touch(main, R.id.ib_xadd, MotionEvent.ACTION_DOWN);
        touch(main, R.id.ib_xadd, MotionEvent.ACTION_UP);
        assertTrue(machine.silent());
    }

    @Test
    public void lostLinkIsMarkedAndTold() throws Exception {
        MainActivity main = linkedMain(new Machine(), "2.1").get();
        assertTrue(AppState.getInstance().isConnected());

        // The broadcast carries no device extra; the app is still expected to clear its connected
        // flag and show tip_ble_close.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        waitFor(() -> !AppState.getInstance().isConnected());
        assertEquals(main.getString(R.string.tip_ble_close), ShadowToast.getTextOfLatestToast());
    }
}
