/*
 * Lists saved transcripts, .txt and .pdf files in a SmartGlasses folder under the app's external
 * files directory, filtered by a search box and sorted by HistorySortComparator. onCreate makes
 * the folder if needed, shows the text handed over through historyText, and fills the list once
 * through refreshList. The search watcher and rename listener get the same arguments that
 * refreshList takes, including a shared Ref.ObjectRef that also reaches the adapter and item
 * listeners, so all of them work on one mutable slot.
 */
package il.co.mimelor.smartglasses;

import app.history.HistoryAdapter;
import app.history.HistoryButtonListener;
import app.history.HistoryItemLongClickListener;
import app.history.HistorySearchWatcher;
import app.history.HistorySortComparator;
import app.history.RenameHistoryListener;
import app.history.TranscriptActionListener;
import app.history.TranscriptFileClickListener;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class HistoryActivity extends AppCompatActivity {
    /**
     * Static handoff: it keeps the last value set until the process ends and is read only in
     * onCreate.
     */
    public static String historyText = "";

    /** Hands the session text to the next HistoryActivity; the caption screen calls it. */
    public static void setHistoryText(String text) {
        historyText = text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_layout);

        TextView emptyHistoryLabel= findViewById(R.id.empty_history_label);
        TextView backToSettingsButton= findViewById(R.id.back_to_settings_button);
        TextView addNewButton= findViewById(R.id.add_new_button);
        TextView renameHistoryButton = findViewById(R.id.rename_history_button);
        TextView openFolderButton= findViewById(R.id.open_folder_button);
        TextView selectAllButton= findViewById(R.id.select_all_button);
        EditText filterText= findViewById(R.id.filter_history_edit_text);
        ListView historyList= findViewById(R.id.history_list_view);

        final File transcriptFolder =new File(getExternalFilesDir(null), "SmartGlasses");

        if(!transcriptFolder.exists()) {
            // The mkdirs result is ignored; if the folder still cannot be listed, refreshList gets
            // null from listFiles and shows an empty list.
            transcriptFolder.mkdirs();
        }

        // Its element starts as null; this one holder is passed to every listener and the adapter
        // so their state survives each refreshList call.
        Ref.ObjectRef listState = new Ref.ObjectRef();

        emptyHistoryLabel.setText(StringsKt.isBlank(historyText) ? "אין עדיין היסטוריה" : historyText);

        refreshList(filterText, historyList, emptyHistoryLabel, this, transcriptFolder, listState);

        filterText.addTextChangedListener(new HistorySearchWatcher(filterText, historyList, emptyHistoryLabel, this, transcriptFolder, listState));
        addNewButton.setOnClickListener(new HistoryButtonListener(this, 0));
        backToSettingsButton.setOnClickListener(new HistoryButtonListener(this,1));
        renameHistoryButton.setOnClickListener(new RenameHistoryListener(filterText, historyList, emptyHistoryLabel, this, transcriptFolder, listState));
        openFolderButton.setOnClickListener(new TranscriptActionListener(emptyHistoryLabel, this));
        selectAllButton.setOnClickListener(new TranscriptActionListener(this, emptyHistoryLabel, 1));
    }

    /**
     * Rebuilds the list each time it runs: new adapter and new click listeners, all given the same
     * transcriptFiles list, so an adapter position is also an index into that list.
     */
    public static void refreshList(EditText filterInput, ListView list, TextView emptyLabel, HistoryActivity activity, File dir, Ref.ObjectRef listState) {
        String searchTerm = StringsKt.trim((CharSequence) filterInput.getText().toString()).toString();

        List transcriptFiles;
        File[] files = dir.listFiles();

        if (files != null) {
            ArrayList<File> fileList = new ArrayList<>();
            for (File file : files) {
                String extension = FilesKt.getExtension(file);
                // Extensions are matched exactly, so "notes.TXT" is left out, while the name
                // filter below ignores case.
                if (extension.equals("txt") || extension.equals("pdf")) {
                    fileList.add(file);
                }
            }
            ArrayList<File> filteredList = new ArrayList<>();
            for (File file : fileList) {
                // A blank or all-space search term keeps every file; otherwise the trimmed term
                // must appear in the file name, ignoring case.
                if (StringsKt.isBlank(searchTerm) || StringsKt.contains(file.getName(), searchTerm, true)) {
                    filteredList.add(file);
                }
            }

            Comparator comparator = new HistorySortComparator(0);
            // Lists of zero or one item are copied without sorting.
            if (filteredList.size() <= 1) {
                transcriptFiles = CollectionsKt.toList(filteredList);
            } else {
                Object[] sortedFiles = filteredList.toArray(new Object[0]);
                if (sortedFiles.length > 1) {
                    Arrays.sort(sortedFiles, comparator);
                }
                // asList wraps the sorted array, so transcriptFiles is a fixed-size list.
                transcriptFiles = ArraysKt.asList(sortedFiles);
            }
        }
        else {
            // Means the directory is inaccessible or deleted.
            transcriptFiles = CollectionsKt.emptyList();
        }

        // Capacity equals the file count, since transcriptFiles is a Collection.
        ArrayList<String> displayNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(transcriptFiles, 10));
        Iterator iterator = transcriptFiles.iterator();
        while (iterator.hasNext()) {
            File file = (File) iterator.next();
            String nameWithoutExt = StringsKt.removeSuffix(StringsKt.removeSuffix(file.getName(), ".txt"), ".pdf");
            // Example: "meeting_notes_1.pdf" becomes "meeting notes 1" and then gets the PDF icon
            // prefix; any other kept file, that is a .txt, gets the other icon.
            String displayName = StringsKt.replace(nameWithoutExt, "_", " ", false);
            if (FilesKt.getExtension(file).equals("pdf")) {
                displayName = "\uD83D\uDCD5 " + displayName;
            } else {
                displayName = "\uD83D\uDCC4 " + displayName;
            }
            displayNames.add(displayName);
        }

        list.setAdapter(new HistoryAdapter(activity, displayNames, transcriptFiles, listState));
        list.setOnItemClickListener(new TranscriptFileClickListener(filterInput, list, emptyLabel, activity, dir, transcriptFiles, listState));
        list.setOnItemLongClickListener(new HistoryItemLongClickListener(filterInput, list, emptyLabel, activity, dir, transcriptFiles, listState));
    }
}
