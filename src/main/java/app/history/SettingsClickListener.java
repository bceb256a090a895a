/*
 * Opens the settings pickers: depending on mode, a click builds an AlertDialog list of text
 * colors, text sizes, display languages or speech languages. The matching value array goes to a
 * dialog listener that saves the picked entry. Colors and sizes go to OptionSelectListener and
 * languages to SettingsChoiceListener, each carrying the preferences and the view it updates.
 */
package app.history;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import il.co.mimelor.smartglasses.SettingsActivity;

public final class SettingsClickListener implements View.OnClickListener {
    /**
     * 0 is color, 1 is size and 2 is display language; any other value opens the speech-language
     * picker.
     */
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
                String[] colorLabels = {"⬜ לבן", "🟩 ירוק", "🟨 צהוב", "🟥 אדום"};
                // Kept in the same order as colorLabels, because the dialog reports the tapped row
                // index and the listener uses it to index this array.
                String[] colors = {"white", "green", "yellow", "red"};
                new AlertDialog.Builder(settingsActivity)
                        .setTitle("בחר צבע טקסט")
                        .setItems(colorLabels, new OptionSelectListener(prefs, colors, tv, 0)).show();
                break;
            }
            case 1: {
                String[] sizeLabels = {"Small", "Medium", "Large", "Very Large"};
                // Tapping the third row, Large, gives index 2 and stores 40.0f; the boxed Float
                // array matches the cast in OptionSelectListener.
                Float[] sizes = {Float.valueOf(24.0f), Float.valueOf(32.0f), Float.valueOf(40.0f), Float.valueOf(48.0f)};
                new AlertDialog.Builder(settingsActivity)
                        .setTitle("בחר גודל טקסט")
                        .setItems(sizeLabels, new OptionSelectListener(prefs, sizes, tv, 1)).show();
                break;
            }
            case 2: {
                String[] languageNames = {"עברית", "English", "العربية", "Русский", "Español", "Français"};
                String[] languageCodes = {"he", "en", "ar", "ru", "es", "fr"};
                new AlertDialog.Builder(settingsActivity)
                        .setTitle("בחר שפת תצוגה")
                        .setItems(languageNames, new SettingsChoiceListener(prefs, languageNames, languageCodes, tv, 0)).show();
                break;
            }
            default: {
                // Uses the same names and codes as the display picker; each pair of arrays must
                // stay aligned, since SettingsChoiceListener reads one index from both.
                String[] languageNames = {"עברית", "English", "العربية", "Русский", "Español", "Français"};
                String[] languageCodes = {"he", "en", "ar", "ru", "es", "fr"};
                new AlertDialog.Builder(settingsActivity)
                        .setTitle("בחר שפת דיבור")
                        .setItems(languageNames, new SettingsChoiceListener(prefs, languageNames, languageCodes, tv, 1)).show();
                break;
            }
        }
    }
}
