/*
 * Builds each row of the history list with the platform's one-line list item and colours it by
 * comparing the name of the File at the same position in files with the shared selection holder's
 * element. The display names given to the superclass and the files list are read with the same
 * position, so they must stay the same length and order.
 */
package app.history;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import il.co.mimelor.smartglasses.HistoryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class HistoryAdapter extends ArrayAdapter {
    public final List files;
    public final Ref.ObjectRef selection;

    public HistoryAdapter(HistoryActivity historyActivity, ArrayList displayNames, List files, Ref.ObjectRef selection) {
        super(historyActivity, android.R.layout.simple_list_item_1, displayNames);
        this.files = files;
        this.selection = selection;
    }

    @Override 
    public final View getView(int position, View convertView, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // The superclass inflates or reuses the row and binds the display name. The colour is set
        // in both branches because a recycled row would otherwise keep the colour of the row it
        // last showed.
        View itemView = super.getView(position, convertView, parent);
        Intrinsics.checkNotNullExpressionValue(itemView, "getView(...)");
        TextView textView = itemView.findViewById(android.R.id.text1);
        // the selected file is shown in green, the rest in white
        if (Intrinsics.areEqual(((File) this.files.get(position)).getName(), this.selection.element)) {
            textView.setTextColor(Color.GREEN);
        } else {
            textView.setTextColor(Color.WHITE);
        }
        textView.setTextSize(20.0f);
        return itemView;
    }
}
