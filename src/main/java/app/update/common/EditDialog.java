/*
 * Builds a styled dialog with a title, a text field and two buttons from the edit_dialog layout.
 * The views are looked up in the constructor, so callers can set the title, read inputField and
 * attach button listeners right after construction, before show(); no listeners are set here.
 */
package app.update.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixderex.updatemachine.R;

/**
 * EditDialog class -
 * Dialog with a text input field
 */
@SuppressLint("InflateParams")
public class EditDialog
        extends Dialog {

    // context
    public Context context;

    // view elements
    public Button positiveButton;
    public Button negativeButton;
    public EditText inputField;
    public TextView titleView;

    public EditDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.context = context;
        // Inflated with a null parent, so layout parameters declared on the root element are not
        // applied by the inflater.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.edit_dialog, null);

        // view elements
        inputField = view.findViewById(R.id.edittext);
        negativeButton = view.findViewById(R.id.negativeButton);
        positiveButton = view.findViewById(R.id.positiveButton);
        titleView = view.findViewById(R.id.title);
        super.setContentView(view);
    }
}
