/*
 * Click handler shared by the preview's buttons and selected by action. 0 opens settings, 1
 * shrinks and 2 grows the subtitle text by 2 units, and any other value finishes the preview. The
 * size is kept in the activity's textSize field and is applied to the static subtitle view
 * whenever that view exists.
 */
package app.history;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import il.co.mimelor.smartglasses.GlassesPreviewActivity;
import il.co.mimelor.smartglasses.SettingsActivity;

public final class PreviewButtonListener implements View.OnClickListener {
    public final int action;
    public final GlassesPreviewActivity activity;

    public PreviewButtonListener(GlassesPreviewActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        GlassesPreviewActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;

            case 1:
                float currentSize = activity.textSize;
                // Only sizes above 12 shrink. For example, 14 becomes 12, and after that further
                // presses change nothing.
                if (currentSize > 12.0F) {
                    float smaller = currentSize - 2.0F;
                    activity.textSize = smaller;
                    TextView subtitle = GlassesPreviewActivity.subtitleView;
                    if (subtitle != null) {
                        subtitle.setTextSize(smaller);
                    }
                }
                break;

            case 2:
                // Growing has no upper bound, and each press adds 2: 20 becomes 22. The new size
                // is stored even when no subtitle view exists yet.
                float larger = activity.textSize + 2.0F;
                activity.textSize = larger;
                TextView subtitle = GlassesPreviewActivity.subtitleView;
                if (subtitle != null) {
                    subtitle.setTextSize(larger);
                }
                break;

            default:
                activity.finish();
                break;
        }
    }
}
