/*
 * Supplies one app-wide cached thread pool that starts threads on demand and reuses idle ones for
 * AppPreferences tasks.
 */
package app.update.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {

    public static ExecutorService executor = Executors.newCachedThreadPool();

}
