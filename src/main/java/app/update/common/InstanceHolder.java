/*
 * Tears down the shared singletons in one call.
 */
package app.update.common;

import android.os.Process;

import app.update.comm.CommandSender;

public class InstanceHolder {

    public static InstanceHolder instance;

    public static synchronized InstanceHolder getInstance() {
        if (instance == null) {
            instance = new InstanceHolder();
        }
        return instance;
    }

    // closes the Bluetooth link and drops the shared instances; the app's process ends unless kept
    public void destroyInstances(boolean keepProcess) {
        BluetoothConnection.getInstance().disconnect();
        BluetoothConnection.instance = null;
        // Clearing these fields makes the next getInstance calls build new objects, while static
        // fields in BluetoothConnection and AppState keep their values.
        CommandSender.instance = null;
        instance = null;
        if (!keepProcess) {
            Process.killProcess(Process.myPid());
        }
    }
}
