/*
 * Responds to a tap on a transcript file in the history list. It stores the tapped file's name in
 * the shared holder. A .pdf file goes to an external viewer through a FileProvider content URI.
 * Any other file is read as UTF-8 into the content view, followed by a call to
 * HistoryActivity.refreshList with the same views, folder and holder. The files list must match
 * the adapter's order, since position indexes it directly.
 */
package app.history;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import il.co.mimelor.smartglasses.HistoryActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.List;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;

public final class TranscriptFileClickListener implements AdapterView.OnItemClickListener {
    public final HistoryActivity activity;
    public final File directory;
    public final List files;
    /**
     * A mutable box that refreshList also receives; the name is written before the type check, so
     * it is set for PDFs as well.
     */
    public final Ref.ObjectRef nameHolder;
    public final TextView contentView;
    public final EditText searchEdit;
    public final ListView listView;

    public TranscriptFileClickListener(EditText searchEdit, ListView listView, TextView contentView, HistoryActivity historyActivity, File directory, List files, Ref.ObjectRef nameHolder) {
        this.files = files;
        this.nameHolder = nameHolder;
        this.activity = historyActivity;
        this.contentView = contentView;
        this.searchEdit = searchEdit;
        this.directory = directory;
        this.listView = listView;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        try {
            File file = (File) this.files.get(position);
            this.nameHolder.element = file.getName();
            HistoryActivity historyActivity = this.activity;
            // The comparison is case-sensitive, so a file ending in .PDF is read as text.
            if (FilesKt.getExtension(file).equals("pdf")) {
                Uri uri = FileProvider.getUriForFile(historyActivity, historyActivity.getPackageName() + ".fileprovider", file);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(uri, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    historyActivity.startActivity(intent);
                } catch (ActivityNotFoundException noViewer) {
                    // Only a missing viewer is handled here; any other failure on this path, such
                    // as getUriForFile rejecting the file, reaches the outer catch and is
                    // rethrown.
                    Toast.makeText(historyActivity, "לא נמצא יישום לפתיחת PDF", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8);
            String content;
            try {
                StringWriter writer = new StringWriter();
                char[] buffer = new char[8192];
                // Reads 8192-char chunks until read returns -1, so the whole file ends up in
                // memory as one string.
                for (int read = inputStreamReader.read(buffer); read >= 0; read = inputStreamReader.read(buffer)) {
                    writer.write(buffer, 0, read);
                }
                content = writer.toString();
            } catch (Throwable readError) {
                try {
                    throw readError;
                } finally {
                    // Closes the reader, attaching any close failure as suppressed, before the
                    // read error is rethrown.
                    CloseableKt.closeFinally(inputStreamReader, readError);
                }
            }
            inputStreamReader.close();
            this.contentView.setText(content);
            Toast.makeText(historyActivity, "הקובץ נפתח", Toast.LENGTH_SHORT).show();
            HistoryActivity.refreshList(this.searchEdit, this.listView, this.contentView, historyActivity, this.directory, this.nameHolder);
        } catch (Throwable thrown) {
            // Any Throwable, checked IOException included, leaves onItemClick unchanged as if it
            // were unchecked.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from a listener method that cannot declare them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased and never checked, so the original throwable is thrown as is; the
        // declared return type only lets callers write throw.
        throw (T) thrown;
    }
}
