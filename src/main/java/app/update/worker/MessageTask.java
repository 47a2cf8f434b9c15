/*
 * Connects an RFCOMM socket to BluetoothConnection.device and publishes the socket and its streams
 * in BluetoothConnection's static fields. It then becomes the read loop for that link. On failure
 * it sends 996 and ends. On success it installs its handler as CommandSender's reply handler,
 * sends 997, and only then starts reading.
 */
package app.update.worker;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import app.update.comm.CommandSender;
import app.update.common.BluetoothConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * MessageTask class - opens the Bluetooth serial link to the chosen device (997 connected,
 * 996 failed), then hands each reply of the machine to CommandSender's handler as message 992
 */
public class MessageTask
        implements Runnable {

    // serial port profile
    public static final UUID SERIAL_PORT_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final Handler handler;

    public MessageTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        InputStream in;
        try {
            BluetoothSocket socket = BluetoothConnection.device
                    .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            BluetoothConnection.bluetoothSocket = socket;
            BluetoothConnection.socketInput = in = socket.getInputStream();
            BluetoothConnection.socketOutput = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(996);
            return;
        }
        CommandSender.getInstance().handler = handler;
        handler.sendEmptyMessage(997);

        byte[] buffer = new byte[1024];
        try {
            int length;
            // read returns -1 at end of stream, which ends the loop. Each chunk is decoded with
            // the platform default charset and may hold part of a reply or several replies. The
            // handler is fetched anew for every chunk, so a replaced or cleared handler takes
            // effect at once.
            while ((length = in.read(buffer)) > 0) {
                Handler replyHandler = CommandSender.getInstance().handler;
                if (replyHandler != null) {
                    Message msg = replyHandler.obtainMessage(992, new String(buffer, 0, length));
                    replyHandler.sendMessage(msg);
                }
            }
        } catch (IOException e) {
            // the link was closed
        }
    }
}
