package app.history;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import app.callback.ActionCallback;

import app.tasks.ListenerEntry;
import app.tasks.MainThreadExecutor;
import app.tasks.PendingTask;
import app.tasks.TaskExecutors;
import app.tasks.TaskListener;

import il.co.mimelor.smartglasses.MainActivity;
import il.co.mimelor.smartglasses.SettingsActivity;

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
                int code = MainActivity.UNUSED_CODE;
                MainActivity mainActivity = this.activity;
                SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("license", 0);
                PendingTask task = mainActivity.firestore.reference().child((String)mainActivity.loader.value()).get();
                LicenseCheckAction licenseCheckAction = new LicenseCheckAction(mainActivity, 1, sharedPreferences);
                ActionCallback successCallback = new ActionCallback(3, licenseCheckAction);
                MainThreadExecutor executor = TaskExecutors.MAIN;
                task.addSuccessListener(executor, successCallback);
                ActionCallback failureCallback = new ActionCallback(4, mainActivity);
                ListenerEntry entry = new ListenerEntry((Executor)executor, (TaskListener)failureCallback);
                task.listeners.add(entry);
                task.dispatch();
                return;
            }
            default: {
                int code = MainActivity.UNUSED_CODE;
                MainActivity mainActivity = this.activity;
                mainActivity.startActivity(new Intent((Context)mainActivity, SettingsActivity.class));
                return;
            }
        }
    }
}
