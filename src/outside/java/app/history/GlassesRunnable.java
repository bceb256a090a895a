package app.history;

import M1.d0_2;
import M1.p0_2;

import O1.I0_2;
import O1.e2_2;
import O1.f2_2;
import O1.g2_2;

import android.os.Handler;
import android.widget.TextView;

import il.co.mimelor.smartglasses.GlassesPreviewActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class GlassesRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Arguments are stored crosswise: first→third, second→first, third→fourth, fourth→second.
     * run() reads the fields under this mapping.
     */
    public GlassesRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.third = first;
        this.first = second;
        this.fourth = third;
        this.second = fourth;
    }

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
                ((TextView) this.first).setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
                GlassesPreviewActivity.updatePowerLabel((GlassesPreviewActivity) this.third, (TextView) this.fourth);
                ((Handler) this.second).postDelayed(this, 1000L);
                return;
            case 1:
                ((O1.a_2) this.third).b((p0_2) this.first, (O1.u_2) this.fourth, (d0_2) this.second);
                return;
            case 2:
                O1.P_2 owner = (O1.P_2) this.third;
                owner.a.a((p0_2) this.first, (O1.u_2) this.fourth, (d0_2) this.second);
                return;
            case 3:
                I0_2 stream = (I0_2) this.third;
                stream.z = true;
                stream.u.a((p0_2) this.first, (O1.u_2) this.fourth, (d0_2) this.second);
                return;
            case 4:
                // Runs only when state.b is 0. The entry is removed in finally even if e throws;
                // when the set becomes empty, c is shut down and cleared.
                synchronized ((g2_2) this.third) {
                    e2_2 state = (e2_2) this.first;
                    if (state.b == 0) {
                        try {
                            ((f2_2) this.fourth).e(this.second);
                        } finally {
                            ((g2_2) this.third).a.remove((f2_2) this.fourth);
                            if (((g2_2) this.third).a.isEmpty()) {
                                ((g2_2) this.third).c.shutdown();
                                ((g2_2) this.third).c = null;
                            }
                        }
                    }
                }
                return;
            default:
                i.f popup = (i.f) ((W0.f) this.third).g_2;
                i.n_2 menuItem = (i.n_2) this.fourth;
                i.e_2 menuInfo = (i.e_2) this.first;
                // F is set only for the duration of the call on menuInfo.b and reset right after.
                if (menuInfo != null) {
                    popup.F = true;
                    menuInfo.b.c(false);
                    popup.F = false;
                }
                if (menuItem.isEnabled() && menuItem.hasSubMenu()) {
                    ((i.l_2) this.second).q(menuItem, null, 4);
                    return;
                }
                return;
        }
    }
}
