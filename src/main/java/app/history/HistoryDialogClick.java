package app.history;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Ref;

import il.co.mimelor.smartglasses.HistoryActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class HistoryDialogClick implements DialogInterface.OnClickListener {
    // 0: save history to a new file, 1: delete a file
    public final int mode;
    public final ListView listView;
    public final EditText nameEdit;
    public final File target;
    public final Object payload;
    public final TextView statusView;
    public final HistoryActivity activity;
    public final Ref.ObjectRef settings;

    public HistoryDialogClick(EditText editText, File file, TextView textView, HistoryActivity historyActivity, EditText searchEdit, ListView listView, Ref.ObjectRef holder) {
        this.mode = 0;
        this.nameEdit = editText;
        this.target = file;
        this.statusView = textView;
        this.activity = historyActivity;
        this.payload = searchEdit;
        this.listView = listView;
        this.settings = holder;
    }

    public HistoryDialogClick(File file, TextView textView, HistoryActivity historyActivity, EditText editText, File historyDir, ListView listView, Ref.ObjectRef holder) {
        this.mode = 1;
        this.target = file;
        this.statusView = textView;
        this.activity = historyActivity;
        this.nameEdit = editText;
        this.payload = historyDir;
        this.listView = listView;
        this.settings = holder;
    }

    @Override 
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                EditText editText = (EditText) this.payload;
                String str = HistoryActivity.emptyHistoryText;
                String trim = StringsKt.trim((CharSequence) this.nameEdit.getText().toString()).toString();
                if (StringsKt.isBlank(trim)) {
                    trim = "";
                }
                trim = trim.replace(File.separatorChar, '-');
                File file = new File(this.target, trim + "_" + new SimpleDateFormat("dd-MM-yyyy_HH-mm", Locale.getDefault()).format(new Date()) + ".txt");
                FilesKt.writeText(file, this.statusView.getText().toString(), Charsets.UTF_8);
                HistoryActivity historyActivity = this.activity;
                Toast.makeText(historyActivity, "ההיסטוריה נשמרה בהצלחה", 0).show();
                HistoryActivity.refreshList(editText, this.listView, this.statusView, historyActivity, this.target, this.settings);
                return;
            default:
                File historyDir = (File) this.payload;
                String str2 = HistoryActivity.emptyHistoryText;
                this.target.delete();
                this.statusView.setText("אין עדיין היסטוריה");
                HistoryActivity historyActivity2 = this.activity;
                Toast.makeText(historyActivity2, "הקובץ נמחק", 0).show();
                HistoryActivity.refreshList(this.nameEdit, this.listView, this.statusView, historyActivity2, historyDir, this.settings);
                return;
        }
    }
}
