/*
 * Base class for the Robolectric tests. Before each test it clears the static link state and turns
 * on Bluetooth and high-accuracy location; it also offers steps that drive the real screens the
 * way a user does. Machine plays the far end of the serial socket: what the app writes shows up on
 * the socket's output sink, and reply feeds bytes into the app's input stream. linkedMain chains
 * these steps into the usual start.
 */
package com.ixderex.updatemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import app.update.comm.CommandSender;
import app.update.common.AppState;
import app.update.common.BluetoothConnection;
import app.update.worker.MessageTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** What the tests share: a clean link state, Bluetooth and location on, the app's screens as a
 * person reaches them, and the machine at the socket's end. */
public abstract class AppTest {

    @Before
    public void resetLink() {
        // Static fields outlive a single test in the same process, so they are cleared here.
        // Nulling CommandSender.instance makes the next getInstance build a fresh holder with no
        // handler left over from an earlier test.
        AppState.connected = false;
        AppState.ready = false;
        AppState.usingFirstStream = true;
        BluetoothConnection.bluetoothSocket = null;
        BluetoothConnection.socketInput = null;
        BluetoothConnection.socketOutput = null;
        CommandSender.instance = null;
        // Every test starts with Bluetooth enabled and location in high-accuracy mode;
        // locationOffOffersItsSettingsThenConnectsOnReturn turns location off after this runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** The launcher activity of the manifest, started as the phone starts it. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launchMain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher comes from the package manager's launch intent instead of being named, so
        // the test follows whichever activity the manifest marks as launcher; the cast takes it to
        // be MainActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, intent).setup();
    }

    /** The search screen, opened by the main screen's Bluetooth button. */
    public static ActivityController<SearchBleActivity> openSearch(MainActivity main) {
        // Clearing first makes getNextStartedActivity return the activity started by this click
        // and not an earlier one.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.bt_ble).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchBleActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchBleActivity.class, intent).setup();
    }

    public static void found(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper delivers the broadcast to registered receivers before the caller
        // inspects the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(SearchBleActivity search, int position) {
        ListView list = search.findViewById(R.id.lv_ble);
        // A null view is enough to reach the item-click listener; the position also serves as the
        // row id.
        list.performItemClick(null, position, position);
    }

    /** The main screen back from connecting to the machine, which has told it its version. */
    public static ActivityController<MainActivity> linkedMain(Machine machine, String version) throws Exception {
        ActivityController<MainActivity> main = launchMain();
        ActivityController<SearchBleActivity> searchScreen = openSearch(main.get());
        SearchBleActivity search = searchScreen.get();
        // Main is paused and stopped as it would be beneath the search screen, so the later
        // restart().resume() runs its return path.
        main.pause().stop();
        found(device("00:11:22:33:44:10", "Cutter", BluetoothDevice.BOND_BONDED));
        tap(search, 0);
        // GETVF; is six bytes long. The reply V12;F34; fills both status fields, so the search
        // screen can finish without waiting out its three-second poll.
        assertEquals("GETVF;", machine.read(6));
        machine.reply("V12;F34;");
        waitFor(search::isFinishing);
        searchScreen.pause().stop().destroy();

        main.restart().resume();
        // Resuming the main screen is expected to send GETVER; (seven bytes). The VER:x; answer
        // sets currentVersion, which waitFor polls.
        assertEquals("GETVER;", machine.read(7));
        machine.reply("VER:" + version + ";");
        waitFor(() -> version.equals(main.get().currentVersion));
        return main;
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        // The loop runs at most 100 rounds of 50 ms. Each sleep gives worker threads, such as the
        // socket reader, time to post to the main looper between idles.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** The machine, played on the serial socket that the app opens to any device. */
    public static class Machine {
        public final BluetoothSocket link;
        public final ShadowBluetoothSocket socket;

        public Machine() throws IOException {
            link = device("00:11:22:33:44:00", "Machine", BluetoothDevice.BOND_BONDED)
                    .createRfcommSocketToServiceRecord(MessageTask.SERIAL_PORT_UUID);
            socket = shadowOf(link);
        }

        /** What the app sends next, read as soon as the given number of bytes has come. */
        public String read(int length) throws IOException {
            // Bytes beyond length stay in the sink for the next read, so consecutive commands are
            // split by the lengths callers pass, as with read(8) for THUD360;.
            InputStream sink = socket.getOutputStreamSink();
            waitFor(() -> available(sink) >= length);
            return new String(sink.readNBytes(length));
        }

        public boolean silent() throws InterruptedException {
            // Waits a fixed 400 ms without idling the looper, then reports true only if no unread
            // byte sits in the sink.
            Thread.sleep(400);
            return available(socket.getOutputStreamSink()) == 0;
        }

        public void reply(String text) throws IOException {
            socket.getInputStreamFeeder().write(text.getBytes());
            socket.getInputStreamFeeder().flush();
        }

        static int available(InputStream in) {
            try {
                return in.available();
            } catch (IOException e) {
                // Returning -1 keeps a waitFor in read looping until its timeout instead of
                // throwing from inside the lambda.
                return -1;
            }
        }
    }
}
