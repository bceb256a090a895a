/*
 * Handles clicks from several dialogs, choosing the behaviour by a kind code that is fixed at
 * construction and then casting the two stored objects to match. Kind 0 writes the activity's
 * transcript lines, each with a speaker prefix, to a timestamped text file in the app's external
 * files. Kind 1 maps the chosen list row to a speaker index and opens a rename dialog whose save
 * button goes to SaveNameListener. Kind 2 resets the license trial or opens a dialog for the trial
 * length, and any other kind copies an error code or mails it through a send intent.
 */
package app.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import il.co.mimelor.smartglasses.CloudSpeechActivity;
import il.co.mimelor.smartglasses.SupportActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import collections.CollectionUtils;
import collections.IterableUtils;
import files.FileUtils;
import strings.StringUtils;
import strings.TextCharsets;

public final class ClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Always kind 1; the list maps each dialog row position to a speaker index.
     */
    public ClickHandler(CloudSpeechActivity activity, List indicesList) {
        this.kind = 1;
        this.second = activity;
        this.first = indicesList;
    }

    /**
     * The meaning and type of first and second depend on kind, so the caller must pass objects
     * that match the casts in onClick.
     */
    public ClickHandler(KeyEvent.Callback first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                EditText nameInput = (EditText) this.first;
                CloudSpeechActivity activity = (CloudSpeechActivity) this.second;
                String rawName = StringUtils.trim(nameInput.getText().toString()).toString();
                // A blank name falls back to a fixed default base name. The separator is replaced
                // so that a name such as a/b gives a-b and cannot point into a subdirectory.
                String baseName = StringUtils.isBlank(rawName) ? "תמלול" : rawName;
                baseName = baseName.replace(File.separatorChar, '-');
                String timestamp = new SimpleDateFormat("dd-MM-yyyy_HH-mm", Locale.getDefault()).format(new Date());
                File saveDir = new File(activity.getExternalFilesDir(null), "SmartGlasses");
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                // The file name is the base name, an underscore, then day-month-year and
                // hour-minute, so two saves with the same name in the same minute write to the
                // same file.
                File file = new File(saveDir, baseName + "_" + timestamp + ".txt");
                
                List<String> texts = activity.transcriptLines;
                List<String> items = new ArrayList(IterableUtils.collectionSize(texts));
                int idx = 0;
                for (String text : texts) {
                    int lineIndex = idx++;
                    // Speaker indices line up with transcript lines by position; a line with no
                    // stored speaker gets null here.
                    Integer speaker = (Integer) CollectionUtils.getOrNull(activity.lineSpeakers, lineIndex);
                    // Indices 0, 1 and 2 become speaker labels numbered 1 to 3; null or any other
                    // index gets the plain unnumbered label.
                    String prefix = (speaker != null && speaker == 0) ? "דובר 1" :
                                    (speaker != null && speaker == 1) ? "דובר 2" :
                                    (speaker != null && speaker == 2) ? "דובר 3" : "דובר";
                    items.add(prefix + ": " + text);
                }
                
                // The entries are separated by one blank line.
                String content = CollectionUtils.joinToString(items, "\n\n", (CharSequence) null, (CharSequence) null, null, 62);
                FileUtils.writeText(file, content, TextCharsets.DEFAULT);
                Toast.makeText(activity, "התמלול נשמר בהצלחה", Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                CloudSpeechActivity activity = (CloudSpeechActivity) this.second;
                List<Integer> indices = (List<Integer>) this.first;
                // which is the row the user tapped; a negative mapped index means the row has no
                // speaker to rename.
                int speakerIndex = indices.get(which);
                if (speakerIndex >= 0) {
                    EditText nameInput = new EditText(activity);
                    nameInput.setHint("שם הדובר");
                    String existing = (String) activity.speakerLabels.get(speakerIndex);
                    nameInput.setText(existing != null ? existing : "");
                    // The existing name is selected so that typing replaces it.
                    nameInput.selectAll();
                    new AlertDialog.Builder(activity)
                        .setTitle("שינוי שם " + activity.speakerLabel(speakerIndex))
                        .setView(nameInput)
                        .setPositiveButton("שמור", new SaveNameListener(nameInput, activity, speakerIndex))
                        .setNegativeButton("ביטול", null)
                        .show();
                }
                break;
            }
            case 2: {
                SupportActivity activity = (SupportActivity) this.first;
                TextView statusText = (TextView) this.second;
                // Row 0 resets the license and row 1 edits the trial length; any other row does
                // nothing.
                if (which == 0) {
                    SharedPreferences prefs = activity.getSharedPreferences("license", 0);
                    // The trial length is read only for the status text, with 2 days when none is
                    // stored.
                    int trialDays = prefs.getInt("trialDays", 2);
                    // Clearing activated and restarting trialStart at the current time begins a
                    // new trial period.
                    prefs.edit().putBoolean("activated", false).putLong("trialStart", System.currentTimeMillis()).apply();
                    statusText.setText("מצב: תקופת ניסיון (" + trialDays + " ימים)");
                    Toast.makeText(activity, "הרישיון אופס בהצלחה", 1).show();
                } else if (which == 1) {
                    SharedPreferences prefs = activity.getSharedPreferences("license", 0);
                    EditText editText = new EditText(activity);
                    // Input type 2 is the numeric class, so the keyboard offers digits only.
                    editText.setInputType(2);
                    editText.setHint("לדוגמה: 7 או 14");
                    new AlertDialog.Builder(activity)
                        .setTitle("מספר ימי ניסיון")
                        .setView(editText)
                        .setPositiveButton("שמור", new SettingsChoiceListener(editText, prefs, statusText, activity))
                        .setNegativeButton("ביטול", (DialogInterface.OnClickListener) null)
                        .show();
                }
                break;
            }
            default: {
                SupportActivity activity = (SupportActivity) this.first;
                String errorCode = (String) this.second;
                // Row 0 copies the error code and row 1 starts an email with the code as the body;
                // any other row does nothing.
                if (which == 0) {
                    activity.copyCode(errorCode);
                } else if (which == 1) {
                    Intent emailIntent = new Intent("android.intent.action.SENDTO");
                    emailIntent.setData(Uri.parse("mailto:support@mail.example"));
                    emailIntent.putExtra("android.intent.extra.SUBJECT", "SmartGlasses - בקשת קוד הפעלה");
                    emailIntent.putExtra("android.intent.extra.TEXT", errorCode);
                    activity.startActivity(emailIntent);
                }
                break;
            }
        }
    }
}
