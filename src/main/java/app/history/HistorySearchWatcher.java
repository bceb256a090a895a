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
    public final Ref.ObjectRef settings;
    public final TextView statusView;

    public HistorySearchWatcher(EditText editText, ListView listView, TextView textView, HistoryActivity historyActivity, File file, Ref.ObjectRef holder) {
        this.searchEdit = editText;
        this.historyDir = file;
        this.listView = listView;
        this.activity = historyActivity;
        this.settings = holder;
        this.statusView = textView;
    }

    @Override 
    public final void afterTextChanged(Editable editable) {
    }

    @Override 
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override 
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        Ref.ObjectRef holder = this.settings;
        TextView textView = this.statusView;
        HistoryActivity.refreshList(this.searchEdit, this.listView, textView, this.activity, this.historyDir, holder);
    }
}
