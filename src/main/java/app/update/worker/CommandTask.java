/*
 * Writes the bytes of one command string to whichever link stream AppState.usingFirstStream
 * selects and flushes them; it is meant to run on a worker thread.
 */
package app.update.worker;

import android.os.Handler;

import app.update.comm.CommandSender;
import app.update.common.AppState;
import app.update.common.BluetoothConnection;

import java.io.IOException;
import java.io.OutputStream;

/**
 * CommandTask class - writes one command to the machine's link
 */
public class CommandTask
        implements Runnable {

    public final String command;

    public CommandTask(String command) {
        this.command = command;
    }

    @Override
    public void run() {
        // the same stream choice as the file data
        OutputStream out = AppState.usingFirstStream
                ? BluetoothConnection.socketOutput
                : BluetoothConnection.otherSocketOutput;
        // With no open stream the command is dropped without any failure message.
        if (out == null) {
            return;
        }
        try {
            out.write(command.getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write is reported as message 996 through the shared reply handler, but only
            // when that handler has been set.
            Handler handler = CommandSender.getInstance().handler;
            if (handler != null) {
                handler.sendEmptyMessage(996);
            }
        }
    }
}
