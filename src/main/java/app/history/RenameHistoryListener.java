package app.history;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import il.co.mimelor.smartglasses.HistoryActivity;

import java.io.File;

import kotlin.jvm.internal.Ref;

public final class RenameHistoryListener implements View.OnClickListener {
    public final HistoryActivity activity;
    public final File file;
    public final TextView title;
    public final EditText input;
    public final ListView list;
    public final Ref.ObjectRef store;

    /**
     * Parameter order differs from field order; callers must pass the caller's EditText first and
     * the File fifth.
     */
    public RenameHistoryListener(EditText input, ListView list, TextView title, HistoryActivity activity, File file, Ref.ObjectRef store) {
        this.activity = activity;
        this.file = file;
        this.title = title;
        this.input = input;
        this.list = list;
        this.store = store;
    }

    @Override
    public final void onClick(View view) {
        String emptyText = HistoryActivity.emptyHistoryText;
        HistoryActivity activity = this.activity;
        // A fresh EditText is made on every click for the file name; it and the stored input are
        // both passed on to HistoryDialogClick.
        EditText input = new EditText(activity);
        input.setHint("שם הקובץ");
        // The cancel button has no listener, so cancelling only closes the dialog.
        new AlertDialog.Builder(activity).setTitle("שמור היסטוריה").setView(input).setPositiveButton("שמור", new HistoryDialogClick(input, this.file, this.title, activity, this.input, this.list, this.store)).setNegativeButton("ביטול", null).show();
    }
}
