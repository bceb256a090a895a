/*
 * Click handler that writes a fixed distance text into the preview's shared static subtitle view,
 * and does nothing while that view is null.
 */
package app.history;

import android.view.View;
import android.widget.TextView;

import il.co.mimelor.smartglasses.GlassesPreviewActivity;

public final class DistanceClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        TextView textView = GlassesPreviewActivity.subtitleView;
        if (textView != null) {
            textView.setText("← 300m");
        }
    }
}
