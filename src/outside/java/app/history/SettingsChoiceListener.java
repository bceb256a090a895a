package app.history;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import il.co.mimelor.smartglasses.SupportActivity;

public final class SettingsChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SharedPreferences preferences;
    public final Object payload;
    public final Object extra;
    public final TextView statusView;

    public SettingsChoiceListener(SharedPreferences preferences, String[] labels, String[] languageCodes, TextView statusView, int mode) {
        this.mode = mode;
        this.preferences = preferences;
        this.payload = labels;
        this.extra = languageCodes;
        this.statusView = statusView;
    }

    public SettingsChoiceListener(EditText codeInput, SharedPreferences preferences, TextView statusView, SupportActivity activity) {
        this.mode = 2;
        this.payload = codeInput;
        this.preferences = preferences;
        this.statusView = statusView;
        this.extra = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        Object extra = this.extra;
        TextView tv = this.statusView;
        SharedPreferences prefs = this.preferences;
        Object payload = this.payload;
        switch (mode) {
            case 0: {
                String[] languageNames = (String[]) payload;
                String[] languageCodes = (String[]) extra;
                prefs.edit()
                        .putString("displayLanguageName", languageNames[which])
                        .putString("displayLanguageCode", languageCodes[which])
                        .apply();
                tv.setText("🌍 שפת התצוגה: " + languageNames[which]);
                break;
            }
            case 1: {
                String[] languageNames2 = (String[]) payload;
                String[] languageCodes2 = (String[]) extra;
                prefs.edit()
                        .putString("speechLanguageName", languageNames2[which])
                        .putString("speechLanguageCode", languageCodes2[which])
                        .apply();
                tv.setText("🎤 שפת הדיבור: " + languageNames2[which]);
                break;
            }
            default: {
                EditText codeInput = (EditText) payload;
                SupportActivity supportActivity = (SupportActivity) extra;
                String it = codeInput.getText().toString();

                Integer days = q2.l_2.J(it);
                if (days != null && days >= 0) {
                    prefs.edit()
                            .putInt("trialDays", days)
                            .putLong("trialStart", System.currentTimeMillis())
                            .putBoolean("activated", false)
                            .apply();
                    tv.setText("מצב: תקופת ניסיון (" + days + " ימים)");
                    Toast.makeText(supportActivity, "נשמרה תקופת ניסיון של " + days + " ימים", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(supportActivity, "נא להזין מספר ימים תקין", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
