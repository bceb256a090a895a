/*
 * Serves two MainActivity buttons, chosen by action. Action 0 starts TrialPerformance, fetches the
 * "devices" Firestore document whose id is the loader's value, and passes a successful result to a
 * LicenseCheckAction on the main thread. Any other action opens SettingsActivity.
 */
package app.history;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.firestore.DocumentSnapshot;

import il.co.mimelor.smartglasses.MainActivity;
import il.co.mimelor.smartglasses.SettingsActivity;
import il.co.mimelor.smartglasses.TrialPerformance;

import java.util.concurrent.Executor;

import app.core.LicenseCheckAction;

public final class MainClickListener implements View.OnClickListener {
    // 0: check the license, otherwise open the settings
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                TrialPerformance.INSTANCE.start();
                MainActivity mainActivity = this.activity;
                // Mode 0 is Context.MODE_PRIVATE, and this "license" preference file is handed to
                // LicenseCheckAction.
                SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("license", 0);
                // get() only starts the read, and the result arrives later through the listeners
                // attached below.
                Task<DocumentSnapshot> task = mainActivity.firestore.collection("devices").document((String)mainActivity.loader.getValue()).get();
                LicenseCheckAction licenseCheckAction = new LicenseCheckAction(mainActivity, 1, sharedPreferences);
                // Both callbacks run on the main thread, so they can show toasts and touch the
                // activity.
                Executor executor = TaskExecutors.MAIN_THREAD;
                task.addOnSuccessListener(executor, licenseCheckAction::invoke);
                // On failure, only a long "service unavailable, try again" toast is shown.
                task.addOnFailureListener(executor, e -> Toast.makeText(mainActivity, "השירות אינו זמין כעת. נסה שוב.", Toast.LENGTH_LONG).show());
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                mainActivity.startActivity(new Intent(mainActivity, SettingsActivity.class));
                return;
            }
        }
    }
}
