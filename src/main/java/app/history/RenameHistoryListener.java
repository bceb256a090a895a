/*
 * Click handler that asks for a file name in a dialog and hands the save to a HistoryDialogClick.
 * That handler is built from the name field plus every view, folder and selection holder this
 * listener keeps. Nothing is written when the dialog opens. Only the positive button triggers the
 * handler, and the negative button has a null listener, so it just dismisses.
 */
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
    public final File historyDir;
    public final TextView transcriptView;
    public final EditText searchEdit;
    public final ListView list;
    /**
     * Kotlin's mutable box. The same box is passed on to the dialog handler, so a value stored
     * through either one is seen by both.
     */
    public final Ref.ObjectRef selection;

    public RenameHistoryListener(EditText searchEdit, ListView list, TextView transcriptView, HistoryActivity activity, File historyDir, Ref.ObjectRef selection) {
        this.activity = activity;
        this.historyDir = historyDir;
        this.transcriptView = transcriptView;
        this.searchEdit = searchEdit;
        this.list = list;
        this.selection = selection;
    }

    @Override
    public final void onClick(View view) {
        HistoryActivity activity = this.activity;
        // A new input field is created on every click, so a reopened dialog never shows the last
        // name typed.
        EditText nameInput = new EditText(activity);
        nameInput.setHint("שם הקובץ");
        new AlertDialog.Builder(activity).setTitle("שמור היסטוריה").setView(nameInput).setPositiveButton("שמור", new HistoryDialogClick(nameInput, this.historyDir, this.transcriptView, activity, this.searchEdit, this.list, this.selection)).setNegativeButton("ביטול", null).show();
    }
}
