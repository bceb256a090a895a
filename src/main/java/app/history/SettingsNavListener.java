/*
 * Handles navigation clicks for a SettingsActivity: mode 0 closes that activity, and any other
 * mode starts SupportActivity from it.
 */
package app.history;

import android.content.Intent;
import android.view.View;

import il.co.mimelor.smartglasses.SettingsActivity;
import il.co.mimelor.smartglasses.SupportActivity;

public final class SettingsNavListener implements View.OnClickListener {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsNavListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View it) {
        int mode = this.mode;
        SettingsActivity settingsActivity = this.activity;
        switch (mode) {
            case 0: {
                settingsActivity.finish();
                break;
            }
            default: {
                // The new activity is started on top, so the settings activity stays open beneath
                // it, unlike in mode 0.
                settingsActivity.startActivity(new Intent(settingsActivity, SupportActivity.class));
                break;
            }
        }
    }
}
