/*
 * Shows a styled message dialog whose title, message and callback are public fields the caller
 * fills in before the first show(), because onCreate copies them into the views only then. The
 * buttons get DialogConfirmListener and DialogCancelListener, which read the callback at click
 * time, so the callback may still be set after the dialog is built.
 */
package app.update.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixderex.updatemachine.R;

/**
 * MessageDialog class - for displaying dialog
 */
public class MessageDialog
            extends Dialog {

    // title, message, callback
    public String title;
    public String message;
    public DialogAction callback;

    // view elements
    public Button negativeButton;
    public Button positiveButton;
    public TextView titleView;
    public TextView messageView;

    /**
     * Dialog Action Interface
     */
    public interface DialogAction {
    }

    /**
     * Constructs a new message dialog
     *
     * @param context the receiving context
     */
    public MessageDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load layout file
        setContentView(R.layout.common_dialog_layout);

        // do not close the dialog on touches outside of it
        setCanceledOnTouchOutside(false);

        // load view elements
        negativeButton = findViewById(R.id.negativeButton);
        positiveButton = findViewById(R.id.positiveButton);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.tv_message);

        // show the title only when one is set
        titleView.setVisibility(TextUtils.isEmpty(title) ?
                View.GONE : View.VISIBLE);

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        // A null or empty message leaves whatever text the layout defines in the message view.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

        // handle buttons
        positiveButton.setOnClickListener(new DialogConfirmListener(this));
        negativeButton.setOnClickListener(new DialogCancelListener(this));
    }

    @Override
    public void show() {
        super.show();
    }
}
