/*
 * Polls AppState.statusF every 100 ms, at most 30 times (about three seconds), then sends message
 * 9 to the activity's handler whether or not a status has arrived.
 */
package app.update.task;

import app.update.common.AppState;

import com.ixderex.updatemachine.SearchBleActivity;

/**
 * ConnectRunnable class - waits for the machine's status reply, or a few seconds, then closes
 * the search screen (message 9)
 */
public class ConnectRunnable
        implements Runnable {

    public final SearchBleActivity activity;

    public ConnectRunnable(SearchBleActivity activity) {
        this.activity = activity;
        // a fresh reply is awaited; it can only arrive after this, on the same thread
        AppState.statusF = null;
        AppState.statusV = null;
    }

    @Override
    public void run() {
        try {
            for (int i = 0; i < 30 && AppState.statusF == null; i++) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // An interrupted wait ends quietly, and in that case message 9 is never sent.
            return;
        }
        activity.handler.sendEmptyMessage(9);
    }
}
