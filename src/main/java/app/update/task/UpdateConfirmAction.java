/*
 * Carries the MainActivity and the MessageDialog it is attached to as that dialog's callback.
 * DialogConfirmListener uses both to dismiss the dialog and start the download, and
 * DialogCancelListener uses the dialog to dismiss it; it has no behavior of its own.
 */
package app.update.task;

import app.update.common.MessageDialog;

import com.ixderex.updatemachine.MainActivity;

/**
 * UpdateConfirmAction class -
 * listener for confirming update in MessageDialog
 */
public class UpdateConfirmAction
                implements MessageDialog.DialogAction {

    /** The main activity instance */
    public final MainActivity activity;

    /** Message dialog instance */
    public final MessageDialog dialog;

    /**
     * Constructs UpdateConfirmAction
     *
     * @param activity the main activity
     * @param dialog the message dialog
     */
    public UpdateConfirmAction(MainActivity activity,
                               MessageDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
}
