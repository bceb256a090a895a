/*
 * Keeps a clock running on the glasses preview: each run writes the current hour and minute into a
 * text view, refreshes the battery label through the activity, then posts itself back to the
 * handler one second later. The loop repeats until the activity reports it is destroyed.
 */
package app.history;

import android.os.Handler;
import android.widget.TextView;

import il.co.mimelor.smartglasses.GlassesPreviewActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class GlassesRunnable implements Runnable {
    /**
     * Picks the branch in run. The constructor always sets it to 0, and any other value would make
     * run do nothing.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public GlassesRunnable(TextView timeView, Handler handler, GlassesPreviewActivity activity, TextView powerLabel) {
        this.kind = 0;
        this.first = timeView;
        this.second = handler;
        this.third = activity;
        this.fourth = powerLabel;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The clock stops once the preview is destroyed.
                if (((GlassesPreviewActivity) this.third).isDestroyed()) return;
                ((TextView) this.first).setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
                GlassesPreviewActivity.updateBatteryLevel((GlassesPreviewActivity) this.third, (TextView) this.fourth);
                ((Handler) this.second).postDelayed(this, 1000L);
                return;
        }
    }
}
