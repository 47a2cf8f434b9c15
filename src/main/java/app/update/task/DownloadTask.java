/*
 * Runs off the main thread to fetch the update file picked by selectedVersionIndex from
 * updateInfo's filename list into the save_file folder under the app's files directory, through
 * MainActivity.downloadFile. An IOException is reported to the activity's handler as a message
 * with what set to -1; success and other outcomes are left to downloadFile.
 */
package app.update.task;

import android.os.Message;

import com.ixderex.updatemachine.MainActivity;

import java.io.IOException;

/**
 * DownloadTask class - for downloading the update file
 */
public class DownloadTask
        implements Runnable {

    /** Main activity instance */
    public final MainActivity activity;

    /**
     * Constructs a new download task
     *
     * @param activity the main activity
     */
    public DownloadTask(MainActivity activity) {
        this.activity = activity;
    }

    /** Downloads the update file */
    @Override
    public void run() {

        try {

            // target directory of the download
            String downloadDir =
                    activity.filesDirPath + "/save_file";

            // download url
            String url = "http://www.updates.example/app/updateFile/"
                    + activity.updateInfo.getFilename()
                    .get(activity.selectedVersionIndex);

            activity.downloadFile(url, downloadDir,
                    activity.updateInfo.getFilename().get(activity.selectedVersionIndex));
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = activity.handler.obtainMessage();
            msg.what = -1;
            activity.handler.sendMessage(msg);
        }
    }
}
