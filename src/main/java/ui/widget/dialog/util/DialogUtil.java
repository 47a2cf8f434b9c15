/*
 * Helpers that screens call to style their window. They also build a small progress dialog in
 * code: a row holding a spinner and a message, with no title bar.
 */
package ui.widget.dialog.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Window set-up and progress dialogs shared by the screens.
 */
public class DialogUtil {

    // lets the window draw the system bar backgrounds, so the status bar takes the colour below
    public static void setupWindow(Activity activity, boolean drawSystemBars) {
        if (drawSystemBars) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    public static void setupStatusBar(Activity activity) {
        // The colour shows only when the window draws system bar backgrounds, which
        // setupWindow(activity, true) turns on.
        activity.getWindow().setStatusBarColor(Color.BLACK);
    }

    // a spinner beside the message; the caller shows it
    public static Dialog createProgressDialog(Context context, String message, boolean cancelable) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // The paddings are raw pixels, not dp, so the dialog looks tighter on denser screens.
        layout.setPadding(48, 48, 48, 48);
        layout.addView(new ProgressBar(context));
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setPadding(32, 0, 0, 0);
        layout.addView(messageView);

        Dialog dialog = new Dialog(context);
        // The no-title feature must be requested before setContentView, or Dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
