/*
 * Handles clicks on the transcription screen's controls, and the kind fixed at construction picks
 * one action on the shared CloudSpeechActivity state. Kind 0 stores the finalized lines and opens
 * settings, kind 1 clears the session, kind 2 asks for a file name, kind 3 builds a
 * speaker-labelled transcript for the history screen, and any other kind offers a dialog to rename
 * a detected speaker. finalizedTexts and finalizedSpeakers are read as parallel lists, matched by
 * position.
 */
package app.history;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import il.co.mimelor.smartglasses.CloudSpeechActivity;
import il.co.mimelor.smartglasses.HistoryActivity;
import il.co.mimelor.smartglasses.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int kind;
    public final CloudSpeechActivity activity;

    public ActionClickListener2(CloudSpeechActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                CloudSpeechActivity activity = this.activity;
                // The finalized lines are written under lastSessionHistory, built by Y1.h_2.R with
                // a newline separator, before settings is opened.
                activity.prefs.edit().putString("lastSessionHistory", Y1.h_2.R(activity.finalizedTexts, "\n", null, null, null, 62)).apply();
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return;
            }
            case 1: {
                CloudSpeechActivity activity = this.activity;
                // Every piece of session state is reset and the stored history key is removed.
                // lastSpeaker goes back to -1, the value other code treats as no speaker.
                // updateResultView then redraws the emptied view.
                activity.finalizedTexts.clear();
                activity.sessionTexts.clear();
                activity.sessionSpeakers.clear();
                activity.finalizedSpeakers.clear();
                activity.lastSpeaker = -1;
                activity.interimText = "";
                activity.transcriptFile = null;
                activity.savedCount = 0;
                activity.prefs.edit().remove("lastSessionHistory").apply();
                activity.updateResultView();
                return;
            }
            case 2: {
                CloudSpeechActivity activity = this.activity;
                // When nothing is finalized there is nothing to save, so only a toast is shown and
                // no dialog opens.
                if (activity.finalizedTexts.isEmpty()) {
                    Toast.makeText(activity, "אין עדיין תמלול לשמירה", Toast.LENGTH_SHORT).show();
                    return;
                }
                final EditText editText = new EditText(activity);
                editText.setHint("שם הקובץ");
                editText.setGravity(Gravity.CENTER);
                // The EditText goes to SendCodeListener with kind 0 for the positive button; the
                // negative button has no listener and only closes the dialog.
                new AlertDialog.Builder(activity).setTitle("שמירת תמלול").setView(editText).setPositiveButton("שמור", new SendCodeListener(editText, activity, 0)).setNegativeButton("ביטול", null).show();
                return;
            }
            case 3: {
                CloudSpeechActivity activity = this.activity;
                ArrayList labeledTexts = new ArrayList<>(Y1.j_2.M(activity.finalizedTexts));
                int index = 0;
                for (Object obj : activity.finalizedTexts) {
                    int nextIndex = index + 1;
                    if (index < 0) {
                        Y1.i_2.L();
                        throw null;
                    }
                    String line = (String) obj;
                    ArrayList speakers = activity.finalizedSpeakers;
                    // A missing speaker entry reads as -1 and leaves the line unlabelled: three
                    // texts with speakers [0, 1] label only the first two lines.
                    int speaker = ((Number) (index >= 0 && index < speakers.size() ? speakers.get(index) : Integer.valueOf(-1))).intValue();
                    if (speaker >= 0) {
                        line = activity.speakerLabel(speaker) + ": " + line;
                    }
                    labeledTexts.add(line);
                    index = nextIndex;
                }
                ArrayList lines = Y1.h_2.V(labeledTexts);
                // Pending and interim text follow the finalized lines without speaker labels, each
                // only when q2.e_2.Y returns false for it.
                if (!q2.e_2.Y(activity.pendingText)) {
                    lines.add(activity.pendingText);
                }
                if (!q2.e_2.Y(activity.interimText)) {
                    lines.add(activity.interimText);
                }
                // The transcript is handed over through a static field, so it is assigned before
                // the activity starts.
                HistoryActivity.historyText = Y1.h_2.R(lines, "\n", null, null, null, 62);
                activity.startActivity(new Intent(activity, HistoryActivity.class));
                return;
            }
            default: {
                CloudSpeechActivity activity = this.activity;
                ArrayList knownSpeakers = new ArrayList();
                // Negative ids mark lines with no known speaker and are left out.
                Iterator speakerIterator = activity.finalizedSpeakers.iterator();
                while (speakerIterator.hasNext()) {
                    Object next = speakerIterator.next();
                    if (((Number) next).intValue() >= 0) {
                        knownSpeakers.add(next);
                    }
                }
                // Distinct speakers, sorted
                Collection distinctSpeakers = Y1.h_2.U(new LinkedHashSet<>(knownSpeakers));
                List list;
                // For example, speakers [1, -1, 0, 1] filter to [1, 0, 1], the LinkedHashSet drops
                // the repeat, leaving 1 then 0, and Arrays.sort gives 0, 1.
                if (distinctSpeakers.size() > 1) {
                    Object[] array = distinctSpeakers.toArray(new Comparable[0]);
                    if (array.length > 1) {
                        Arrays.sort(array);
                    }
                    list = Y1.g.G(array);
                } else {
                    list = Y1.h_2.U(distinctSpeakers);
                }
                if (list.isEmpty()) {
                    Toast.makeText(activity, "עדיין לא זוהו דוברים", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Labels follow the order of list, so dialog item i names speaker list.get(i);
                // list itself goes to SendCodeListener.
                ArrayList labels = new ArrayList<>(Y1.j_2.M(list));
                Iterator labelIterator = list.iterator();
                while (labelIterator.hasNext()) {
                    labels.add(activity.speakerLabel(((Number) labelIterator.next()).intValue()));
                }
                String[] labelArray = (String[]) labels.toArray(new String[0]);
                new AlertDialog.Builder(activity).setTitle("בחר דובר לשינוי שם").setItems(labelArray, new SendCodeListener(activity, list)).setNegativeButton("ביטול", null).show();
                return;
            }
        }
    }
}
