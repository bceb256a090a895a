/*
 * Handles a long press on a history row by showing a confirmation dialog that names the file at
 * that position. Its confirm button is a delete-mode HistoryDialogClick built from this listener's
 * views, directory and selection holder, and its cancel button only dismisses. The position
 * indexes the same files list the adapter shows, so the two must stay aligned.
 */
package app.history;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

import il.co.mimelor.smartglasses.HistoryActivity;

import java.io.File;
import java.util.List;

public final class HistoryItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final HistoryActivity activity;
    public final Ref.ObjectRef selection;
    public final EditText searchEdit;
    public final ListView listView;
    public final List files;
    public final File historyDir;
    public final TextView transcriptView;

    public HistoryItemLongClickListener(EditText searchEdit, ListView listView, TextView transcriptView, HistoryActivity historyActivity, File historyDir, List files, Ref.ObjectRef selection) {
        this.files = files;
        this.activity = historyActivity;
        this.transcriptView = transcriptView;
        this.searchEdit = searchEdit;
        this.historyDir = historyDir;
        this.listView = listView;
        this.selection = selection;
    }

    @Override 
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        // This File is the one later deleted if the user confirms.
        File target = (File) this.files.get(position);
        HistoryActivity ctx = this.activity;
        new AlertDialog.Builder(ctx).setTitle("מחיקת קובץ").setMessage("למחוק את הקובץ?\n\n" + target.getName()).setPositiveButton("מחק", new HistoryDialogClick(target, this.transcriptView, ctx, this.searchEdit, this.historyDir, this.listView, this.selection)).setNegativeButton("ביטול", null).show();
        // Returning true consumes the long press, so the list does not also deliver a normal item
        // click for it.
        return true;
    }
}
