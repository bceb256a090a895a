/*
 * Opens SettingsActivity from MainActivity when the bound view is long-pressed, which is the same
 * screen as MainClickListener's non-zero action.
 */
package app.history;

import android.content.Intent;
import android.view.View;

import il.co.mimelor.smartglasses.MainActivity;
import il.co.mimelor.smartglasses.SettingsActivity;

public final class SettingsLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public SettingsLongClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity mainActivity = this.activity;
        mainActivity.startActivity(new Intent(mainActivity, SettingsActivity.class));
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
