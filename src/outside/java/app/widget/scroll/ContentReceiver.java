/*
 * Inserts the text of every clip item into a TextView's editable text. The first item that yields
 * text replaces the current selection, and each later one goes after a newline at the selection
 * end. When the payload's j() reports 2 it is returned unchanged; otherwise the method returns
 * null after inserting.
 */
package app.widget.scroll;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public final class ContentReceiver {
    public static J.f onReceiveContent(View view, J.f payload) {
        CharSequence itemText;
        if (Log.isLoggable("ReceiveContent", 3)) {
            Log.d("ReceiveContent", "onReceive: " + payload);
        }
        J.e_2 compat = payload.a;
        if (compat.j() == 2) {
            return payload;
        }
        ClipData clip = compat.a();
        int flags = compat.f();
        // Assumes the view is a TextView whose text is Editable.
        TextView textView = (TextView) view;
        Editable editable = (Editable) textView.getText();
        Context context = textView.getContext();
        boolean inserted = false;
        for (int index = 0; index < clip.getItemCount(); index++) {
            ClipData.Item item = clip.getItemAt(index);
            // With bit 1 of the flags set, the text is coerced to plain form and any spans are
            // dropped by toString.
            if ((flags & 1) == 0) {
                itemText = item.coerceToStyledText(context);
            } else {
                CharSequence plainText = item.coerceToText(context);
                itemText = plainText instanceof Spanned ? plainText.toString() : plainText;
            }
            if (itemText != null) {
                if (!inserted) {
                    int selectionStart = Selection.getSelectionStart(editable);
                    int selectionEnd = Selection.getSelectionEnd(editable);
                    // Orders the two ends and clamps them at 0, since with no selection both are
                    // -1; a selection from 7 back to 3 becomes 3 to 7.
                    int start = Math.max(0, Math.min(selectionStart, selectionEnd));
                    int end = Math.max(0, Math.max(selectionStart, selectionEnd));
                    Selection.setSelection(editable, end);
                    editable.replace(start, end, itemText);
                } else {
                    editable.insert(Selection.getSelectionEnd(editable), "\n");
                    editable.insert(Selection.getSelectionEnd(editable), itemText);
                }
                inserted = true;
            }
        }
        return null;
    }
}
