/*
 * Closes a MessageDialog from its negative button by dismissing the dialog held in its callback.
 * The callback must be an UpdateConfirmAction, or the cast throws ClassCastException; when no
 * callback is set the click does nothing.
 */
package app.update.common;

import android.view.View;

import app.update.task.UpdateConfirmAction;

/**
 * DialogCancelListener class -
 * listener for destroying the dialog
 */
public class DialogCancelListener
                implements View.OnClickListener {

    public final MessageDialog dialog;

    /**
     * Constructs DialogCancelListener
     *
     * @param dialog the MessageDialog object
     */
    public DialogCancelListener(MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {

        if (dialog.callback != null) {

            // cast to update dialog callback
            ((UpdateConfirmAction) dialog.callback).dialog.dismiss();
        }
    }
}
