/*
 * Activates a license from a dialog. The text typed into codeInput is processed and passed with
 * the held code and activity to a call that returns a ValidationResult. On success, the code, its
 * start and expiry dates, and an activated flag are saved, and the expiry date is shown in the
 * status view. Otherwise, a toast shows the result's error.
 */
package app.history;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import il.co.mimelor.smartglasses.SupportActivity;

public final class LicenseActivateListener implements DialogInterface.OnClickListener {
    public final EditText codeInput;
    public final SupportActivity activity;
    public final String code;
    public final SharedPreferences preferences;
    public final TextView statusView;

    public LicenseActivateListener(EditText codeInput, SupportActivity activity, String code, SharedPreferences preferences, TextView statusView) {
        this.codeInput = codeInput;
        this.activity = activity;
        this.code = code;
        this.preferences = preferences;
        this.statusView = statusView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText codeInput = this.codeInput;
        SupportActivity activity = this.activity;
        String code = this.code;
        SharedPreferences preferences = this.preferences;
        TextView statusView = this.statusView;

        // The processed text, not the raw input, is what gets validated and later stored as
        // licenseCode.
        String licenseCode = q2.e_2.m0(codeInput.getText().toString()).toString();
        ValidationResult result = H1.u_2.F(activity, licenseCode, code);
        String expiryDate = result.expiryDate;

        if (result.valid) {
            // All four values go through one editor, so this path never saves activated without
            // its code and dates.
            preferences.edit()
                    .putBoolean("activated", true)
                    .putString("licenseCode", licenseCode)
                    .putString("licenseStartDate", result.startDate)
                    .putString("licenseExpiryDate", expiryDate)
                    .apply();
            statusView.setText("מצב: רישיון פעיל עד " + expiryDate);
            Toast.makeText(activity, "התוכנה הופעלה בהצלחה", Toast.LENGTH_LONG).show();
        } else {
            String message = result.error;
            // A null error falls back to a fixed message, so the toast always has text.
            if (message == null) {
                message = "קוד הפעלה שגוי";
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
