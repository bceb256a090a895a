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
    public final EditText nameEdit;
    public final ListView listView;
    public final List files;
    public final File historyDir;
    public final TextView titleView;

    public HistoryItemLongClickListener(EditText editText, ListView listView, TextView textView, HistoryActivity historyActivity, File file, List list, Ref.ObjectRef holder) {
        this.files = list;
        this.activity = historyActivity;
        this.titleView = textView;
        this.nameEdit = editText;
        this.historyDir = file;
        this.listView = listView;
        this.selection = holder;
    }

    @Override 
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        String str = HistoryActivity.emptyHistoryText;
        File target = (File) this.files.get(position);
        HistoryActivity ctx = this.activity;
        new AlertDialog.Builder(ctx).setTitle("מחיקת קובץ").setMessage("למחוק את הקובץ?\n\n" + target.getName()).setPositiveButton("מחק", new HistoryDialogClick(target, this.titleView, ctx, this.nameEdit, this.historyDir, this.listView, this.selection)).setNegativeButton("ביטול", null).show();
        return true;
    }
}
