/*
 * Handles a click in one of three ways picked by the action code. It can share the transcript text
 * through a chooser. It can lay the text out into a multi-page PDF in the app's external files
 * folder and ask a viewer to open it. Or it can flip the bold-text preference and restyle the
 * view. The target field holds a different type for each path and onClick casts it; exceptions on
 * the PDF path are caught and shown as toasts.
 */
package app.history;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import il.co.mimelor.smartglasses.HistoryActivity;
import il.co.mimelor.smartglasses.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class TranscriptActionListener implements View.OnClickListener {
    /**
     * Must be a HistoryActivity when action is 0 or 1 and a SharedPreferences for any other
     * action, otherwise the cast in onClick throws ClassCastException.
     */
    public final Object target;
    public final TextView textView;
    /**
     * 0 shares the text, 1 exports it as PDF, and any other value toggles bold.
     */
    public final int action;

    public TranscriptActionListener(Object target, TextView textView, int action) {
        this.action = action;
        this.target = target;
        this.textView = textView;
    }

    /**
     * Fixes the action at 0, so a listener built this way can only share.
     */
    public TranscriptActionListener(TextView textView, HistoryActivity historyActivity) {
        this.action = 0;
        this.textView = textView;
        this.target = historyActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int currentAction = this.action;
        TextView transcriptView = this.textView;
        Object targetObject = this.target;
        switch (currentAction) {
            case 0:
                Context context = (HistoryActivity) targetObject;
                // ACTION_SEND with a plain-text type carries the view's text as read at click
                // time, not when the listener was built.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", transcriptView.getText().toString());
                context.startActivity(Intent.createChooser(intent, "שתף היסטוריה"));
                return;
            case 1:
                Context exportContext = (HistoryActivity) targetObject;
                final String textToExport = transcriptView.getText().toString();
                try {
                    // The result of mkdirs is ignored. If the folder cannot be created, the
                    // FileOutputStream below throws and the outer catch shows the error.
                    File directory = new File(exportContext.getExternalFilesDir(null), "SmartGlasses");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    // The name has minute precision, so a second export within the same minute
                    // reuses the name and the FileOutputStream below replaces the earlier file.
                    String timestamp = new SimpleDateFormat("dd-MM-yyyy_HH-mm", Locale.getDefault()).format(new Date());
                    final File pdfFile = new File(directory, "Transcript_" + timestamp + ".pdf");
                    final PdfDocument pdfDocument = new PdfDocument();
                    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // Right alignment anchors each line's end at x 555, 40 points from the right
                    // edge; with the 515-point width limit below, text also starts at least 40
                    // points from the left edge.
                    paint.setTextAlign(Paint.Align.RIGHT);
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(12.0f);
                    // 595 by 842 points is an A4 page; page numbers start at 1 and grow by one for
                    // each new page.
                    PdfDocument.Page page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(595, 842, 1).create());
                    Canvas canvas = page.getCanvas();
                    canvas.drawText("תמלול SmartGlasses", 555.0f, 50, paint);
                    int y = 90;
                    // Each newline-separated line wraps on its own. An empty line splits into one
                    // empty word, leaves line empty and is skipped, so blank lines take no
                    // vertical space.
                    Iterator lineIterator = StringsKt.split(textToExport, new String[]{"\n"}, false, 0).iterator();
                    int pageNumber = 1;
                    // Wrap each line to the printable width, starting a new page near the bottom.
                    while (lineIterator.hasNext()) {
                        List words = StringsKt.split((String) lineIterator.next(), new String[]{" "}, false, 0);
                        String line = "";
                        for (Iterator wordIterator = words.iterator(); wordIterator.hasNext(); ) {
                            String word = (String) wordIterator.next();
                            String candidate = line.length() != 0 ? line + " " + word : word;
                            if (paint.measureText(candidate) <= 515.0f) {
                                line = candidate;
                            } else {
                                // Lines are 28 points apart and a new page starts once y passes
                                // 800, so the first page holds lines at y 90 to 790 below the
                                // title (26 lines). Later pages start at y 50 with no title and
                                // hold 27.
                                if (y > 800) {
                                    pdfDocument.finishPage(page);
                                    pageNumber++;
                                    page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create());
                                    canvas = page.getCanvas();
                                    y = 50;
                                }
                                canvas.drawText(line, 555.0f, y, paint);
                                y += 28;
                                line = word;
                            }
                        }
                        // Draws the words left after the loop, using the same page-break rule.
                        if (line.length() > 0) {
                            if (y > 800) {
                                pdfDocument.finishPage(page);
                                pageNumber++;
                                page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create());
                                canvas = page.getCanvas();
                                y = 50;
                            }
                            canvas.drawText(line, 555.0f, y, paint);
                            y += 28;
                        }
                    }
                    // The last page has to be finished before writeTo, which refuses to write
                    // while a page is still open.
                    pdfDocument.finishPage(page);
                    final FileOutputStream fileOutputStream;
                    try {
                        fileOutputStream = new FileOutputStream(pdfFile);
                    } catch (Exception openError) {
                        // Releases the document before rethrowing, so the outer catch reports the
                        // error without the document staying open.
                        pdfDocument.close();
                        throw openError;
                    }
                    try {
                        pdfDocument.writeTo(fileOutputStream);
                    } catch (Throwable writeError) {
                        pdfDocument.close();
                        // The document is closed first, then closeFinally closes the stream and
                        // attaches any close failure to writeError as suppressed before it is
                        // rethrown.
                        CloseableKt.closeFinally(fileOutputStream, writeError);
                        throw writeError;
                    }
                    try {
                        fileOutputStream.close();
                        pdfDocument.close();
                        // The authority is the package name plus .fileprovider and has to match
                        // the app's FileProvider. getUriForFile throws if the file lies outside
                        // that provider's paths, and the catch right after this block handles
                        // that.
                        Uri uri = FileProvider.getUriForFile(exportContext, exportContext.getPackageName() + ".fileprovider", pdfFile);
                        Intent viewIntent = new Intent("android.intent.action.VIEW");
                        viewIntent.setDataAndType(uri, "application/pdf");
                        // FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the content URI.
                        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            exportContext.startActivity(viewIntent);
                            return;
                        } catch (Exception activityError) {
                            Toast.makeText(exportContext, "שגיאה: " + activityError.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (Exception e) {
                        Toast.makeText(exportContext, "PDF נשמר אבל לא נמצא יישום לפתיחה", Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(exportContext, "שגיאה: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
            default:
                // apply writes to disk asynchronously but updates the in-memory values at once, so
                // applyTextStyle already reads the new textBold value.
                SharedPreferences sharedPreferences = (SharedPreferences) targetObject;
                boolean bold = sharedPreferences.getBoolean("textBold", false);
                sharedPreferences.edit().putBoolean("textBold", !bold).apply();
                SettingsActivity.applyTextStyle(sharedPreferences, transcriptView);
                return;
        }
    }
}
