/*
 * On each click, builds a fresh text field and an alert dialog that prompts for a code. Confirming
 * hands the field, the activity, the stored code, the preferences and the status view to a
 * LicenseActivateListener, which reads what was typed. The four values are captured once at
 * construction and reused on every click.
 */
package app.history;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import il.co.mimelor.smartglasses.SupportActivity;

public final class ActivationCodeClickListener implements View.OnClickListener {
    public final SupportActivity activity;
    public final String storedCode;
    public final SharedPreferences prefs;
    public final TextView statusView;

    public ActivationCodeClickListener(SupportActivity activity, String storedCode,
                                       SharedPreferences prefs, TextView statusView) {
        this.activity = activity;
        this.storedCode = storedCode;
        this.prefs = prefs;
        this.statusView = statusView;
    }

    @Override
    public void onClick(View v) {

        SupportActivity activity = this.activity;

        String storedCode = this.storedCode;

        SharedPreferences prefs = this.prefs;

        TextView statusView = this.statusView;

        int i = SupportActivity.UNUSED_FLAG;
        // A new EditText for each click, so every dialog starts empty; the positive listener gets
        // this same instance.
        EditText editText = new EditText(activity);
        editText.setHint("\u05d4\u05d6\u05df \u05e7\u05d5\u05d3 \u05d4\u05e4\u05e2\u05dc\u05d4");
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        // Passing null for the negative button means cancelling only dismisses the dialog, with no
        // callback.
        new AlertDialog.Builder(activity)
                .setTitle("\u05d4\u05d6\u05df \u05e7\u05d5\u05d3 \u05d4\u05e4\u05e2\u05dc\u05d4")
                .setView(editText)
                .setPositiveButton("\u05d0\u05d9\u05e9\u05d5\u05e8",
                        new LicenseActivateListener(editText, activity, storedCode, prefs, statusView))
                .setNegativeButton("\u05d1\u05d9\u05d8\u05d5\u05dc", null)
                .show();
    }
}
