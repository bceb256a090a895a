package app.history;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import il.co.mimelor.smartglasses.GlassesPreviewActivity;
import il.co.mimelor.smartglasses.SettingsActivity;

/**
 * action 0 opens settings, 1 shrinks the subtitle text, 2 enlarges it, any other value finishes
 * the activity.
 */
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
                TextView textView = GlassesPreviewActivity.subtitleView;
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;

            case 1:
                float newSize = activity.textSize;
                // Shrinks in steps of 2 only above 12: from 13 one step gives 11, from 12 nothing
                // happens.
                if (newSize > 12.0F) {
                    float minus = newSize - 2.0F;
                    activity.textSize = minus;
                    TextView textView2 = GlassesPreviewActivity.subtitleView;
                    if (textView2 != null) {
                        textView2.setTextSize(minus);
                    }
                }
                break;

            case 2:
                // Enlarging has no upper bound. textSize is stored even when subtitleView is null.
                float plus = activity.textSize + 2.0F;
                activity.textSize = plus;
                TextView textView3 = GlassesPreviewActivity.subtitleView;
                if (textView3 != null) {
                    textView3.setTextSize(plus);
                }
                break;

            default:
                TextView textView4 = GlassesPreviewActivity.subtitleView;
                activity.finish();
                break;
        }
    }
}
