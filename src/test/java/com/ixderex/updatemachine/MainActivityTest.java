/*
 * Checks the main screen on launch and its back-key exit. On launch the controls must be shown and
 * the four storage and location permissions asked for in one request, in that order. Tapping
 * update without a link must show the disconnected toast. Leaving the app takes two back presses
 * within two seconds.
 */
package com.ixderex.updatemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startShowsMainScreenAndAsksPermissions() throws Exception {
        MainActivity activity = launchMain().get();

        for (int id : new int[] {R.id.bt_ble, R.id.bt_update, R.id.ib_xless, R.id.ib_xadd,
                R.id.ib_yless, R.id.ib_yadd, R.id.progressBar1}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The lists are compared in order, so reordering the request in the activity fails this
        // check.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        activity.findViewById(R.id.bt_update).performClick();
        assertEquals(activity.getString(R.string.ble_stat_disconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity activity = launchMain().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        activity.dispatchKeyEvent(back);
        assertEquals(activity.getString(R.string.tip_exit_app), ShadowToast.getTextOfLatestToast());
        // 2100 ms is just past the two-second window, so the first press no longer counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        // the first press has lapsed: this one only warns again
        activity.dispatchKeyEvent(back);
        // The second press showed the exit tip again instead of killing the process.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // With no looper time passed, this third press falls inside the window the second press
        // opened, so the process is killed.
        activity.dispatchKeyEvent(back);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
