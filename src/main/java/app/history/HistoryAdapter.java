package app.history;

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

    public HistoryAdapter(HistoryActivity historyActivity, ArrayList arrayList, List list, Ref.ObjectRef holder) {
        super(historyActivity, android.R.layout.simple_list_item_1, arrayList);
        this.files = list;
        this.selection = holder;
    }

    @Override 
    public final View getView(int position, View view, ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View itemView = super.getView(position, view, viewGroup);
        Intrinsics.checkNotNullExpressionValue(itemView, "getView(...)");
        TextView textView = (TextView) itemView.findViewById(android.R.id.text1);
        // the selected file is shown in green, the rest in white
        if (Intrinsics.areEqual(((File) this.files.get(position)).getName(), this.selection.element)) {
            textView.setTextColor(-16711936);
        } else {
            textView.setTextColor(-1);
        }
        textView.setTextSize(20.0f);
        return itemView;
    }
}
