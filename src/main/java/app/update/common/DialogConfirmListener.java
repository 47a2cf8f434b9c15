/*
 * Handles the MessageDialog positive button: with an UpdateConfirmAction callback it dismisses
 * that action's dialog, then starts the download through MainActivity.startDownloadThread with the
 * action's activity. Without a callback the click does nothing, and any other DialogAction type
 * makes the cast throw ClassCastException.
 */
package app.update.common;

import android.view.View;

import app.update.task.UpdateConfirmAction;

import com.ixderex.updatemachine.MainActivity;

/**
 * DialogConfirmListener class -
 * listener for confirming update in MessageDialog
 */
public class DialogConfirmListener
                implements View.OnClickListener {

    public final MessageDialog dialog;

    /**
     * Constructs DialogConfirmListener
     *
     * @param dialog the MessageDialog object
     */
    public DialogConfirmListener(MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {

        if (dialog.callback != null) {

            // cast the callback to UpdateConfirmAction
            UpdateConfirmAction updateAction =
                    ((UpdateConfirmAction) dialog.callback);

            // remove dialog
            updateAction.dialog.dismiss();

            // start file download
            MainActivity.startDownloadThread(updateAction.activity);
        }
    }
}
