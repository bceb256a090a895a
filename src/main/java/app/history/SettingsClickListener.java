package app.history;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import il.co.mimelor.smartglasses.SettingsActivity;

public final class SettingsClickListener implements View.OnClickListener {
    public final int mode;
    public final SettingsActivity activity;
    public final SharedPreferences preferences;
    public final TextView view;

    public SettingsClickListener(SettingsActivity activity, SharedPreferences preferences, TextView view, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.preferences = preferences;
        this.view = view;
    }

    @Override
    public void onClick(View it) {
        int mode = this.mode;
        TextView tv = this.view;
        SharedPreferences prefs = this.preferences;
        SettingsActivity settingsActivity = this.activity;
        switch (mode) {
            case 0: {
                String[] strArr = {"⬜ לבן", "🟩 ירוק", "🟨 צהוב", "🟥 אדום"};
                String[] strArr2 = {"white", "green", "yellow", "red"};
                new AlertDialog.Builder(settingsActivity)
                        .setTitle("בחר צבע טקסט")
                        .setItems(strArr, new OptionSelectListener(prefs, strArr2, tv, 0)).show();
                break;
            }
            case 1: {
                String[] strArr3 = {"Small", "Medium", "Large", "Very Large"};
                Float[] fArr = {Float.valueOf(24.0f), Float.valueOf(32.0f), Float.valueOf(40.0f), Float.valueOf(48.0f)};
                new AlertDialog.Builder(settingsActivity)
                        .setTitle("בחר גודל טקסט")
                        .setItems(strArr3, new OptionSelectListener(prefs, fArr, tv, 1)).show();
                break;
            }
            case 2: {
                String[] strArr4 = {"עברית", "English", "العربية", "Русский", "Español", "Français"};
                String[] strArr5 = {"he", "en", "ar", "ru", "es", "fr"};
                new AlertDialog.Builder(settingsActivity)
                        .setTitle("בחר שפת תצוגה")
                        .setItems(strArr4, new SettingsChoiceListener(prefs, strArr4, strArr5, tv, 0)).show();
                break;
            }
            default: {
                String[] strArr6 = {"עברית", "English", "العربية", "Русский", "Español", "Français"};
                String[] strArr7 = {"he", "en", "ar", "ru", "es", "fr"};
                new AlertDialog.Builder(settingsActivity)
                        .setTitle("בחר שפת דיבור")
                        .setItems(strArr6, new SettingsChoiceListener(prefs, strArr6, strArr7, tv, 1)).show();
                break;
            }
        }
    }
}
