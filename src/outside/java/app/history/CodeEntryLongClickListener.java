/*
 * A long press opens a dialog with a text field for a key code. Confirming hands the field, the
 * SupportActivity and the held TextView to an OptionSelectListener with mode 2; cancel only
 * dismisses the dialog.
 */
package app.history;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import il.co.mimelor.smartglasses.SupportActivity;

public final class CodeEntryLongClickListener implements View.OnLongClickListener {
    public final SupportActivity activity;
    public final TextView view;

    public CodeEntryLongClickListener(SupportActivity activity, TextView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public boolean onLongClick(View it) {
        SupportActivity supportActivity = this.activity;
        TextView tv = this.view;

        EditText codeInput = new EditText(supportActivity);
        codeInput.setHint("קוד מפתח");
        codeInput.setInputType(18);
        new AlertDialog.Builder(supportActivity)
                .setTitle("הכנס קוד מפתח")
                .setView(codeInput)
                .setPositiveButton("אישור", new OptionSelectListener(codeInput, supportActivity, tv, 2))
                .setNegativeButton("ביטול", null)
                .show();
        // Returning true consumes the long press, so no ordinary click is delivered for it.
        return true;
    }
}
