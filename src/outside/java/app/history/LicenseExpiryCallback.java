/*
 * Acts as a one-argument callback whose behaviour depends on the constructor used. The TextView
 * form reads a licenseExpiry timestamp from a document snapshot and, only while that time is still
 * in the future, shows it as a dd/MM/yyyy date; otherwise the view is left unchanged. The z2.c
 * form calls e(null) on the stored object. Both forms return the shared unit value.
 */
package app.history;

import H1.k0_2;

import android.widget.TextView;

import il.co.mimelor.smartglasses.SupportActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LicenseExpiryCallback implements j2.l_2 {
    public final int kind;
    public final Object target;

    @Override
    public final Object i(Object obj) {
        X1.h_2 unit = X1.h_2.a;
        Long expiryMillis = null;
        switch (kind) {
            case 0: {
                TextView textView = (TextView) target;
                s1.e_2 snapshot = (s1.e_2) obj;
                int i = SupportActivity.UNUSED_FLAG;
                x1.j_2 field = s1.g.a("licenseExpiry").a;
                x1.k_2 document = snapshot.c;
                k0_2 value;
                Object rawValue;
                if (document != null && (value = document.e.e(field)) != null) {
                    rawValue = new W0.f(snapshot.a).o(value);
                } else {
                    rawValue = null;
                }
                i1.m_2 ms = (i1.m_2) s1.e_2.a(rawValue, "licenseExpiry", i1.m_2.class);
                if (ms != null) {
                    // seconds and nanoseconds of the timestamp to epoch milliseconds
                    expiryMillis = new Date(ms.g_2 * 1000 + (ms.h / 1000000)).getTime();
                }
                // For example, seconds 1,700,000,000 and nanos 500,000,000 give 1,700,000,000,500
                // ms; the text is set only when the current time is strictly earlier.
                if (expiryMillis != null && System.currentTimeMillis() < expiryMillis.longValue()) {
                    // A new SimpleDateFormat is built on each call with the device's default
                    // locale and time zone, so the date shown depends on the device settings.
                    textView.setText("\u05e8\u05d9\u05e9\u05d9\u05d5\u05df \u05e4\u05e2\u05d9\u05dc \u05e2\u05d3 " + new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(expiryMillis.longValue())));
                }
                return unit;
            }
            default: {
                z2.c mutex = (z2.c) target;
                mutex.e(null);
                return unit;
            }
        }
    }

    public LicenseExpiryCallback(TextView textView) {
        this.kind = 0;
        this.target = textView;
    }

    /**
     * Sets kind 1, which reaches the default branch that casts the target to z2.c.
     */
    public LicenseExpiryCallback(z2.c mutex, z2.b_2 owner) {
        this.kind = 1;
        this.target = mutex;
    }
}
