/*
 * Keeps the app's connection flags and machine readings in static fields, so every AppState object
 * and every direct static access share the same values. getInstance lazily creates one object
 * whose accessors only read and write those statics. Readings are held as strings with "0"
 * defaults until replaced.
 */
package app.update.common;

public class AppState {

    public static AppState instance;

    /**
     * FileSendTask sends only when at least one of ready and connected is true, and
     * DeviceClickListener reads connected to choose between reconnecting and a fresh connect.
     */
    public static boolean ready;
    public static boolean connected;
    // selects which output stream receives the file data
    public static boolean usingFirstStream = true;

    public static Double scaleX = 0.0;
    public static Double scaleY = 0.0;

    public static String machineId = "0";
    public static String machineVersion = "0";
    public static String firmwareVersion = "0";
    public static String serialNumber = "0";
    public static String cutCount = "0";
    public static String remainingCount = "0";
    public static String pressure = "300";
    public static String speed = "200";
    public static String maxLength = "380";
    public static String offset = "0";
    public static String deviceAddress = "0";
    public static String deviceName = "0";
    public static String totalFileSize = "0";
    public static String fileSize = "0";
    public static String transmitted = "0";
    public static String txProgress = "0";
    public static String txState = "0";
    public static String filePath = "";
    // the machine's V...;F...; status reply, null until it arrives
    public static String statusF;
    public static String statusV;
    public static int headStat;

    /**
     * Synchronized so two threads cannot both see null and each build an object; since the object
     * has no state of its own, the shared values stay in the statics either way.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        AppState.connected = connected;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        AppState.ready = ready;
    }

    public boolean isUseFirstStream() {
        return usingFirstStream;
    }

    public void setUseFirstStream(boolean useFirstStream) {
        usingFirstStream = useFirstStream;
    }

    public void setHeadStat(int headStat) {
        AppState.headStat = headStat;
    }
}
