/*
 * Streams the downloaded update file, at the same save_file path DownloadTask writes, to the
 * machine over whichever output stream AppState.usingFirstStream selects. It first announces the
 * length with a THUD command queued on the shared executor, then writes 128-byte chunks with a
 * pause after each while moving the progress dialog. The outcome reaches the activity's handler as
 * what: 25 on success, -1 when the file is missing, 996 on any other I/O error.
 */
package app.update.task;

import android.app.ProgressDialog;
import android.os.Message;

import app.update.common.AppState;
import app.update.common.BluetoothConnection;

import com.ixderex.updatemachine.MainActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * FileSendTask class - for sending the downloaded update file to the connected device
 */
public class FileSendTask
        implements Runnable {

    /** Main activity instance */
    public final MainActivity activity;

    /** Progress dialog instance */
    public final ProgressDialog progressDialog;

    /**
     * Constructs a new file send task
     *
     * @param activity the main activity
     * @param progressDialog the progress dialog
     */
    public FileSendTask(MainActivity activity,
                        ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    /** Sends the update file */
    @Override
    public void run() {

        // get file path
        String filePath = activity.filesDirPath + "/save_file/"
                + activity.updateInfo.getFilename().get(activity.selectedVersionIndex);

        // Proceeds when either connected or ready is true; when both are false it returns without
        // dismissing the dialog or sending any message.
        if (!AppState.getInstance().connected
                && !AppState.getInstance().ready) {
            return;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // 25 reports success; a missing file or a failed write reports failure
        int result = 25;
        try (InputStream fileInputStream =
                     new FileInputStream(filePath)) {

            byte[] buffer = new byte[128];

            // progressBar Max setting
            progressDialog.setMax(fileInputStream.available());

            // announce the file length
            String fileLengthCommand = "THUD"
                    + fileInputStream.available() + ";";
            activity.messageHelper.runCommandTask(fileLengthCommand);

            int readLength;
            int fileProgress = 0;

            // runCommandTask only queues the command on another thread, so this 250 ms pause is
            // the only thing placing it ahead of the first data chunk.
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // while (file data exist)
            while ((readLength =
                    fileInputStream.read(buffer)) > 0) {

                // send data
                if (AppState.getInstance().usingFirstStream) {
                    // When the selected stream is null the chunk is dropped but progress still
                    // advances, and the run can still end with result 25.
                    if (BluetoothConnection.getInstance().socketOutput != null) {
                        BluetoothConnection.getInstance().socketOutput
                                .write(buffer, 0, readLength);
                        BluetoothConnection.getInstance().socketOutput.flush();
                    }
                } else {
                    if (BluetoothConnection.getInstance().otherSocketOutput != null) {
                        BluetoothConnection.getInstance().otherSocketOutput
                                .write(buffer, 0, readLength);
                        BluetoothConnection.getInstance().otherSocketOutput.flush();
                    }
                }

                fileProgress += readLength;
                progressDialog.setProgress(fileProgress);

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            fileInputStream.close();
            progressDialog.dismiss();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            result = -1;
        } catch (IOException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            result = 996;
        }

        // notify the activity
        Message msg = new Message();
        msg.what = result;
        activity.handler.sendMessage(msg);
    }
}
