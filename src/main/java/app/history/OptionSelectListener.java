/*
 * Handles a choice in a settings list dialog. The clicked index picks a value from the array held
 * in extra and stores it in the SharedPreferences held in payload. Both the preferences and the
 * held view are then passed to SettingsActivity.updatePreview.
 */
package app.history;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import il.co.mimelor.smartglasses.SettingsActivity;

public final class OptionSelectListener implements DialogInterface.OnClickListener {
    /**
     * Decides how payload and extra are cast: 0 means a String[] of color names, and 1 means a
     * Float[] of text sizes.
     */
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
                String[] colors = (String[]) extra;
                prefs.edit().putString("textColor", colors[which]).apply();
                // apply() updates the in-memory preferences at once, so this call already sees the
                // new value even though the disk write happens later.
                SettingsActivity.updatePreview(prefs, tv);
                break;
            }
            case 1: {
                SharedPreferences prefs = (SharedPreferences) payload;
                Float[] sizes = (Float[]) extra;
                prefs.edit().putFloat("textSize", sizes[which].floatValue()).apply();
                SettingsActivity.updatePreview(prefs, tv);
                break;
            }
        }
    }
}
