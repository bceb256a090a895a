package app.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import il.co.mimelor.smartglasses.SettingsActivity;
import il.co.mimelor.smartglasses.SupportActivity;

public final class OptionSelectListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object payload;
    public final Object extra;
    public final TextView view;

    public OptionSelectListener(Object payload, Object extra, TextView view, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.extra = extra;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        TextView tv = this.view;
        Object extra = this.extra;
        Object payload = this.payload;
        switch (mode) {
            case 0: {
                SharedPreferences prefs = (SharedPreferences) payload;
                String[] strArr = (String[]) extra;
                prefs.edit().putString("textColor", strArr[which]).apply();
                SettingsActivity.updatePreview(prefs, tv);
                break;
            }
            case 1: {
                SharedPreferences prefs2 = (SharedPreferences) payload;
                Float[] fArr = (Float[]) extra;
                prefs2.edit().putFloat("textSize", fArr[which].floatValue()).apply();
                SettingsActivity.updatePreview(prefs2, tv);
                break;
            }
            default: {
                EditText codeInput = (EditText) payload;
                SupportActivity activity = (SupportActivity) extra;
                // The developer code opens the developer menu
                if (k2.g.a(codeInput.getText().toString(), "DEV_CODE_PLACEHOLDER")) {
                    String[] options = {"איפוס רישיון", "בחירת ימי ניסיון", "ביטול"};
                    new AlertDialog.Builder(activity)
                            .setTitle("מצב מפתח")
                            .setItems(options, new ClickHandler(activity, tv, 2))
                            .show();
                } else {
                    Toast.makeText(activity, "קוד שגוי", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
