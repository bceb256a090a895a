/*
 * Stores a language picked from a dialog list. The clicked index selects both a display name and a
 * language code from two parallel arrays. The pair is written under the display-language or
 * speech-language keys, depending on mode, and the name is shown in the status view.
 */
package app.history;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

public final class SettingsChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SharedPreferences preferences;
    public final Object payload;
    public final Object extra;
    public final TextView statusView;

    /**
     * labels and languageCodes must have the same length and order, because one index reads both;
     * mode 0 targets the display keys and mode 1 the speech keys.
     */
    public SettingsChoiceListener(SharedPreferences preferences, String[] labels, String[] languageCodes, TextView statusView, int mode) {
        this.mode = mode;
        this.preferences = preferences;
        this.payload = labels;
        this.extra = languageCodes;
        this.statusView = statusView;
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
                // Name and code go through one editor so they are applied together; for example,
                // which = 1 with the lists built in SettingsClickListener stores English and en.
                prefs.edit()
                        .putString("displayLanguageName", languageNames[which])
                        .putString("displayLanguageCode", languageCodes[which])
                        .apply();
                tv.setText("🌍 שפת התצוגה: " + languageNames[which]);
                break;
            }
            case 1: {
                String[] languageNames = (String[]) payload;
                String[] languageCodes = (String[]) extra;
                prefs.edit()
                        .putString("speechLanguageName", languageNames[which])
                        .putString("speechLanguageCode", languageCodes[which])
                        .apply();
                tv.setText("🎤 שפת הדיבור: " + languageNames[which]);
                break;
            }
        }
    }
}
