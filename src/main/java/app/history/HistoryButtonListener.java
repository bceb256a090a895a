/*
 * Click handler for two buttons on the history screen, told apart by the mode given at
 * construction. Mode 0 opens an information dialog with fixed text and a single button. Any other
 * mode closes the activity. The activity is held only to build that dialog or to finish it.
 */
package app.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import il.co.mimelor.smartglasses.HistoryActivity;

public final class HistoryButtonListener implements View.OnClickListener {
    /**
     * Only 0 shows the dialog. Every other value, not just 1, reaches the default branch and
     * finishes the activity.
     */
    public final int mode;
    public final HistoryActivity activity;

    public HistoryButtonListener(HistoryActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        // Stored as the base Activity type, because the dialog builder and finish both need
        // nothing more.
        Activity activity = this.activity;
        switch (mode) {
            case 0:
                // The positive button has a null listener, so pressing it only dismisses the
                // dialog. No state of the activity is read or changed here.
                new AlertDialog.Builder(activity).setTitle("עזרה - היסטוריית תמלול").setMessage("\ud83d\udcbe \u05e9\u05de\u05d9\u05e8\u05d4\n\u05dc\u05d7\u05e5 \u05e2\u05dc \"\u05e9\u05de\u05d5\u05e8\", \u05db\u05ea\u05d5\u05d1 \u05e9\u05dd \u05dc\u05e7\u05d5\u05d1\u05e5 \u05d5\u05dc\u05d7\u05e5 \"\u05e9\u05de\u05d5\u05e8\".\n\n\ud83d\udcc2 \u05e4\u05ea\u05d9\u05d7\u05ea \u05e7\u05d5\u05d1\u05e5\n\u05dc\u05d7\u05e5 \u05e2\u05dc \u05e9\u05dd \u05d4\u05e7\u05d5\u05d1\u05e5 \u05d1\u05e8\u05e9\u05d9\u05de\u05ea \"\u05e7\u05d1\u05e6\u05d9 \u05ea\u05de\u05dc\u05d5\u05dc\".\n\n\ud83d\udd0d \u05d7\u05d9\u05e4\u05d5\u05e9\n\u05db\u05ea\u05d5\u05d1 \u05d7\u05dc\u05e7 \u05de\u05e9\u05dd \u05d4\u05e7\u05d5\u05d1\u05e5 \u05d1\u05e9\u05d3\u05d4 \"\u05d7\u05e4\u05e9 \u05e7\u05d5\u05d1\u05e5\".\n\n\ud83d\udcc4 \u05d9\u05e6\u05d9\u05e8\u05ea PDF\n\u05dc\u05d7\u05e5 \u05e2\u05dc \"PDF\". \u05d9\u05d9\u05d5\u05d5\u05e6\u05e8 \u05e7\u05d5\u05d1\u05e5 PDF \u05de\u05d4\u05ea\u05de\u05dc\u05d5\u05dc.\n\n\ud83d\udda8\ufe0f \u05d4\u05d3\u05e4\u05e1\u05d4\n\u05e4\u05ea\u05d7 \u05d0\u05ea \u05e7\u05d5\u05d1\u05e5 \u05d4-PDF \u05d5\u05d1\u05d7\u05e8 \"\u05d4\u05d3\u05e4\u05e1\u05d4\" \u05d1\u05ea\u05e4\u05e8\u05d9\u05d8 \u05e9\u05dc \u05d9\u05d9\u05e9\u05d5\u05dd \u05d4-PDF.\n\n\ud83d\udce4 \u05e9\u05d9\u05ea\u05d5\u05e3\n\u05dc\u05d7\u05e5 \u05e2\u05dc \"\u05e9\u05ea\u05e3\" \u05d5\u05d1\u05d7\u05e8 WhatsApp, \u05d3\u05d5\u05d0\"\u05dc \u05d0\u05d5 \u05d9\u05d9\u05e9\u05d5\u05dd \u05d0\u05d7\u05e8.\n\n\ud83d\uddd1\ufe0f \u05de\u05d7\u05d9\u05e7\u05ea \u05e7\u05d5\u05d1\u05e5\n\u05dc\u05d7\u05e5 \u05dc\u05d7\u05d9\u05e6\u05d4 \u05d0\u05e8\u05d5\u05db\u05d4 \u05e2\u05dc \u05e9\u05dd \u05d4\u05e7\u05d5\u05d1\u05e5 \u05d5\u05d1\u05d7\u05e8 \"\u05de\u05d7\u05e7\".").setPositiveButton("הבנתי", null).show();
                break;
            default:
                // Finishing removes the history activity, so Android shows the screen beneath it
                // in the back stack.
                activity.finish();
                break;
        }
    }
}
