/*
 * Wraps a broadcast receiver that posts an empty message 998 to the given handler for every
 * ACL-disconnected broadcast and ignores all other actions. Building it registers nothing: the
 * caller must register receiver on context with a matching filter and unregister it later.
 */
package app.update.common;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * ConnectionReceiver class -
 * tells the handler (message 998) when the Bluetooth link drops
 */
public class ConnectionReceiver {

    // the context that registers the receiver
    public final Context context;

    public final BroadcastReceiver receiver;

    public ConnectionReceiver(Context context, final Handler handler) {
        this.context = context;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                    handler.sendEmptyMessage(998);
                }
            }
        };
    }
}
