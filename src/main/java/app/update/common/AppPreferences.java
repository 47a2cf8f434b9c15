/*
 * Bundles small helpers bound to one Activity: saving a string preference, queuing a MessageTask
 * or CommandTask on the shared ExecutorHolder pool, and showing a short toast. The task methods
 * return at once and the work runs on a pool thread, so callers must not expect it to be done when
 * they return.
 */
package app.update.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import app.update.worker.CommandTask;
import app.update.worker.MessageTask;

public class AppPreferences {

    public Activity activity;

    public String filesDir;

    public AppPreferences(Activity activity) {
        this.activity = activity;
        filesDir = activity.getFilesDir().toString();
    }

    /**
     * fileName is used both as the preferences file name and as the key, so each such file holds a
     * single string; commit() writes synchronously on the calling thread.
     */
    public void savePreference(Context mContext, String fileName, String value) {

        SharedPreferences prefs = mContext.getSharedPreferences(
                fileName, Context.MODE_APPEND);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(fileName, value);
        editor.commit();
    }

    public void runHandlerTask(Handler connectionHandler) {
        ExecutorHolder.executor.execute(
                new MessageTask(
                        connectionHandler
                ));
    }

    public void runCommandTask(String command) {
        ExecutorHolder.executor.execute(
                new CommandTask(command)
        );
    }

    public void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
