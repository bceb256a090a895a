/*
 * Runs the positive button of two history dialogs, and the constructor used fixes the mode: the
 * first (mode 0) writes the transcript text to a new file in the history directory, and the second
 * (mode 1) deletes one file. The fields change meaning with the mode. payload is the search box
 * when saving but the history directory when deleting, and nameEdit is the name input when saving
 * but the search box when deleting. Both paths end in HistoryActivity.refreshList so the list
 * shows the change.
 */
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
    public final TextView transcriptView;
    public final HistoryActivity activity;
    public final Ref.ObjectRef selection;

    public HistoryDialogClick(EditText nameInput, File historyDir, TextView transcriptView, HistoryActivity historyActivity, EditText searchEdit, ListView listView, Ref.ObjectRef selection) {
        this.mode = 0;
        this.nameEdit = nameInput;
        this.target = historyDir;
        this.transcriptView = transcriptView;
        this.activity = historyActivity;
        this.payload = searchEdit;
        this.listView = listView;
        this.selection = selection;
    }

    public HistoryDialogClick(File file, TextView transcriptView, HistoryActivity historyActivity, EditText searchEdit, File historyDir, ListView listView, Ref.ObjectRef selection) {
        this.mode = 1;
        this.target = file;
        this.transcriptView = transcriptView;
        this.activity = historyActivity;
        this.nameEdit = searchEdit;
        this.payload = historyDir;
        this.listView = listView;
        this.selection = selection;
    }

    @Override 
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                EditText searchEdit = (EditText) this.payload;
                // The typed name is trimmed, so an all-space entry ends up empty and the file name
                // then starts with the underscore.
                String name = StringsKt.trim((CharSequence) this.nameEdit.getText().toString()).toString();
                if (StringsKt.isBlank(name)) {
                    name = "";
                }
                // Replacing the path separator keeps the file directly in the history directory.
                // For example, "a/b" becomes "a-b" instead of naming a subfolder.
                name = name.replace(File.separatorChar, '-');
                // The name is the typed text, an underscore, then day-month-year_hour-minute on a
                // 24-hour clock, then ".txt". Two saves with the same name in the same minute map
                // to the same file.
                File file = new File(this.target, name + "_" + new SimpleDateFormat("dd-MM-yyyy_HH-mm", Locale.getDefault()).format(new Date()) + ".txt");
                // writeText replaces any existing content of the file with the transcript in
                // UTF-8.
                FilesKt.writeText(file, this.transcriptView.getText().toString(), Charsets.UTF_8);
                Toast.makeText(this.activity, "ההיסטוריה נשמרה בהצלחה", Toast.LENGTH_SHORT).show();
                HistoryActivity.refreshList(searchEdit, this.listView, this.transcriptView, this.activity, this.target, this.selection);
                return;
            default:
                File historyDir = (File) this.payload;
                // Deletion uses the File given to the delete-mode constructor, which is the row
                // chosen in the long-press dialog.
                this.target.delete();
                this.transcriptView.setText("אין עדיין היסטוריה");
                Toast.makeText(this.activity, "הקובץ נמחק", Toast.LENGTH_SHORT).show();
                HistoryActivity.refreshList(this.nameEdit, this.listView, this.transcriptView, this.activity, historyDir, this.selection);
                return;
        }
    }
}
