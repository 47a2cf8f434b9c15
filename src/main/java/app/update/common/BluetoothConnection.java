/*
 * Keeps the chosen Bluetooth device, its socket and streams, and a second plain Socket link with
 * its own stream pair, all as static fields shared across the app. FileSendTask writes to
 * socketOutput or otherSocketOutput depending on AppState.usingFirstStream, and InstanceHolder
 * calls disconnect before dropping the instance.
 */
package app.update.common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class BluetoothConnection {

    public static volatile BluetoothConnection instance;

    public static synchronized BluetoothConnection getInstance() {
        if (instance == null) {
            instance = new BluetoothConnection();
        }
        return instance;
    }

    // device attribute
    public static BluetoothDevice device;

    // socket attribute
    public static BluetoothSocket bluetoothSocket;

    public static Socket socket;

    // I/O Stream
    public static InputStream socketInput;
    public static OutputStream socketOutput;
    public static InputStream otherSocketInput;
    public static OutputStream otherSocketOutput;

    /**
     * Acts only when the Bluetooth socket exists and reports connected; both streams close before
     * the socket, and an IOException from any close leaves all three fields set.
     */
    public void disconnect() {
        if (bluetoothSocket != null) {
            if (bluetoothSocket.isConnected()) {
                try {
                    socketInput.close();
                    socketOutput.close();
                    bluetoothSocket.close();
                    bluetoothSocket = null;
                    socketInput = null;
                    socketOutput = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // closes and clears the second link
    public void closeSecondSocket() throws IOException {
        // The stream fields are cleared even when no socket was open, so FileSendTask then skips
        // writes on the second link.
        if (socket != null) {
            socket.close();
            socket = null;
        }
        otherSocketInput = null;
        otherSocketOutput = null;
    }

    /**
     * Only drops the singleton; the static socket and stream fields keep their values for the next
     * instance.
     */
    public void destroy() {
        instance = null;
    }
}
