package app.core;

import H1.k0_2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.firestore.FirebaseFirestore;

import i1.m_2;

import il.co.mimelor.smartglasses.CloudSpeechActivity;
import il.co.mimelor.smartglasses.MainActivity;

import j2.l_2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import x1.j_2;
import x1.k_2;

public final class LicenseCheckAction implements l_2 {
    public final Object first;
    public final Object second;
    public final int kind;

    public LicenseCheckAction(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object i(Object obj) {
        Number expiryMillis;
        Long trialStartValue;
        int kind = this.kind;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            // Kind 0 stores the value under h_2.d as the last value, then calls storage.c with it.
            case 0:
                h_2 storage = (h_2) first;
                String value = (String) second;
                T.b_2 prefs = (T.b_2) obj;
                T.d_2 key = h_2.d;
                prefs.getClass();
                k2.g.e(key, "key");
                prefs.c(key, value);
                storage.c(prefs, value);
                return null;
            default:
                // Reads the account document: inactive, licensed or on trial.
                MainActivity mainActivity = (MainActivity) first;
                SharedPreferences sharedPreferences = (SharedPreferences) second;
                s1.e_2 snapshot = (s1.e_2) obj;
                int ignored = MainActivity.UNUSED_CODE;
                // A null snapshot throws here, before any field is read.
                snapshot.getClass();
                FirebaseFirestore firebaseFirestore = snapshot.a;
                j_2 activePath = s1.g.a("active").a;
                k_2 document = snapshot.c;
                // A missing document or field yields null; a null active flag counts as active.
                k0_2 activeValue = document != null ? document.e.e(activePath) : null;
                Boolean active = (Boolean) s1.e_2.a(activeValue != null ? new W0.f(firebaseFirestore).o(activeValue) : null, "active", Boolean.class);
                // Only an explicit false shows the inactive message and skips the license and
                // trial checks.
                if (active != null ? !active.booleanValue() : false) {
                    Toast.makeText(mainActivity, "השירות אינו פעיל. אנא פנה לתמיכה.", 1).show();
                } else {
                    j_2 trialPath = s1.g.a("trialStart").a;
                    k0_2 trialValue = document != null ? document.e.e(trialPath) : null;
                    Number trialNumber = (Number) s1.e_2.a(trialValue != null ? new W0.f(firebaseFirestore).o(trialValue) : null, "trialStart", Number.class);
                    if (trialNumber != null) {
                        trialStartValue = Long.valueOf(trialNumber.longValue());
                    } else {
                        trialStartValue = null;
                    }
                    Long trialStart = trialStartValue;
                    j_2 expiryPath = s1.g.a("licenseExpiry").a;
                    k0_2 expiryValue = document != null ? document.e.e(expiryPath) : null;
                    m_2 expiryTimestamp = (m_2) s1.e_2.a(expiryValue != null ? new W0.f(firebaseFirestore).o(expiryValue) : null, "licenseExpiry", m_2.class);
                    if (expiryTimestamp != null) {
                        // Timestamp to millis: h divided by 1,000,000 plus g_2 times 1000. For
                        // example, g_2 = 5 and h = 250,000,000 give 5250 ms.
                        expiryMillis = Long.valueOf(new Date((expiryTimestamp.h / 1000000) + (expiryTimestamp.g_2 * 1000)).getTime());
                    } else {
                        expiryMillis = null;
                    }
                    // No expiry, or an expiry at or before now, falls through to the trial path.
                    if (expiryMillis == null || System.currentTimeMillis() >= expiryMillis.longValue()) {
                        // An existing trialStart is kept; otherwise the trial starts now. Both
                        // branches save trialDays as 2 and open the next screen with that start
                        // time.
                        if (trialStart != null) {
                            sharedPreferences.edit().putLong("trialStart", trialStart.longValue()).putInt("trialDays", 2).apply();
                            MainActivity.openNextScreen(mainActivity, trialStart.longValue());
                        } else {
                            long currentTimeMillis = System.currentTimeMillis();
                            sharedPreferences.edit().putLong("trialStart", currentTimeMillis).putInt("trialDays", 2).apply();
                            MainActivity.openNextScreen(mainActivity, currentTimeMillis);
                        }
                    } else {
                        // The pattern is fixed as dd/MM/yyyy; only the locale comes from the
                        // default.
                        String format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(expiryMillis.longValue()));
                        TextView textView = mainActivity.subtitleText;
                        // If subtitleText is unset, k2.g.h is called and then throw null, so this
                        // branch never returns normally.
                        if (textView != null) {
                            textView.setText("רישיון פעיל עד " + format);
                            mainActivity.startActivity(new Intent(mainActivity, CloudSpeechActivity.class));
                        } else {
                            k2.g.h("subtitleText");
                            throw null;
                        }
                    }
                }
                // Every path that does not throw returns X1.h_2.a.
                return X1.h_2.a;
        }
    }
}
