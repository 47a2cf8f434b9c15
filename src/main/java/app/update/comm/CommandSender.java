/*
 * Keeps one lazily created, process-wide holder whose handler field other classes set and read to
 * route the machine's replies.
 */
package app.update.comm;

import android.os.Handler;

/**
 * CommandSender class -
 * holds the handler that receives the machine's replies (message 992)
 */
public class CommandSender {

    public static CommandSender instance;

    public Handler handler;

    public static synchronized CommandSender getInstance() {
        if (instance == null) {
            instance = new CommandSender();
        }
        return instance;
    }
}
