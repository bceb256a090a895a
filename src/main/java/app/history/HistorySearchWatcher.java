/*
 * Keeps the history list in step with the search box by calling HistoryActivity.refreshList with
 * the same views, directory and selection holder on every text change. Of the three watcher hooks,
 * only onTextChanged does anything.
 */
package app.history;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

import il.co.mimelor.smartglasses.HistoryActivity;

import java.io.File;

public final class HistorySearchWatcher implements TextWatcher {
    public final EditText searchEdit;
    public final HistoryActivity activity;
    public final File historyDir;
    public final ListView listView;
    public final Ref.ObjectRef selection;
    public final TextView transcriptView;

    public HistorySearchWatcher(EditText searchEdit, ListView listView, TextView transcriptView, HistoryActivity historyActivity, File historyDir, Ref.ObjectRef selection) {
        this.searchEdit = searchEdit;
        this.historyDir = historyDir;
        this.listView = listView;
        this.activity = historyActivity;
        this.selection = selection;
        this.transcriptView = transcriptView;
    }

    @Override 
    public final void afterTextChanged(Editable editable) {
    }

    @Override 
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override 
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // This runs once per edit, including deletions that empty the box. The box passed in is
        // the same one being watched, so refreshList reads the text as it is after the change.
        HistoryActivity.refreshList(this.searchEdit, this.listView, this.transcriptView, this.activity, this.historyDir, this.selection);
    }
}
