/*
 * Handles the fetched account document for MainActivity and decides where the user goes next. An
 * explicit false in active only shows a toast. Otherwise, a licenseExpiry later than now writes
 * the formatted date into the subtitle and starts CloudSpeechActivity. A missing or passed expiry
 * instead stores a trial start and a two-day trial length in SharedPreferences, then calls
 * MainActivity.openNextScreen. The switch holds only a default branch, so every kind value gets
 * this handling.
 */
package app.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import il.co.mimelor.smartglasses.CloudSpeechActivity;
import il.co.mimelor.smartglasses.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class LicenseCheckAction implements Function1 {
    /**
     * Cast to MainActivity in invoke, where it supplies the toast context, the subtitle view and
     * the screen launches.
     */
    public final Object first;
    public final Object second;
    public final int kind;

    public LicenseCheckAction(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Takes the DocumentSnapshot as its argument, so a value of any other type fails the cast.
     */
    @Override
    public final Object invoke(Object obj) {
        Number expiryMillis;
        Long trialStartValue;
        int kind = this.kind;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            default:
                // Reads the account document: inactive, licensed or on trial.
                MainActivity mainActivity = (MainActivity) first;
                SharedPreferences sharedPreferences = (SharedPreferences) second;
                DocumentSnapshot snapshot = (DocumentSnapshot) obj;
                // Calling getClass on a null snapshot throws NullPointerException, so a null
                // document stops here before any field is read.
                snapshot.getClass();
                Boolean active = snapshot.getBoolean("active");
                // A missing active field counts as active, so only a stored false blocks the user.
                if (active != null ? !active.booleanValue() : false) {
                    Toast.makeText(mainActivity, "השירות אינו פעיל. אנא פנה לתמיכה.", 1).show();
                } else {
                    Number trialNumber = snapshot.getLong("trialStart");
                    if (trialNumber != null) {
                        trialStartValue = Long.valueOf(trialNumber.longValue());
                    } else {
                        trialStartValue = null;
                    }
                    Long trialStart = trialStartValue;
                    Timestamp expiryTimestamp = snapshot.getTimestamp("licenseExpiry");
                    if (expiryTimestamp != null) {
                        // Timestamp to millis: nanoseconds divided by 1,000,000 plus seconds times
                        // 1000. For example, 5 s and 250,000,000 ns give 5250 ms.
                        expiryMillis = Long.valueOf(expiryTimestamp.toDate().getTime());
                    } else {
                        expiryMillis = null;
                    }
                    // The comparison is >=, so an expiry exactly equal to the current time already
                    // takes the trial path, as does a document with no licenseExpiry.
                    if (expiryMillis == null || System.currentTimeMillis() >= expiryMillis.longValue()) {
                        if (trialStart != null) {
                            // A trialStart taken from the document overwrites the local one, so
                            // the trial is counted from the server value.
                            sharedPreferences.edit().putLong("trialStart", trialStart.longValue()).putInt("trialDays", 2).apply();
                            MainActivity.openNextScreen(mainActivity, trialStart.longValue());
                        } else {
                            long currentTimeMillis = System.currentTimeMillis();
                            // Without a trialStart in the document, the trial begins at this
                            // moment, and the same value goes to both the preferences and
                            // openNextScreen.
                            sharedPreferences.edit().putLong("trialStart", currentTimeMillis).putInt("trialDays", 2).apply();
                            MainActivity.openNextScreen(mainActivity, currentTimeMillis);
                        }
                    } else {
                        // Formats the expiry with pattern dd/MM/yyyy in the default locale, using
                        // two digits each for day and month.
                        String format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(expiryMillis.longValue()));
                        TextView textView = mainActivity.subtitleText;
                        // If subtitleText is unset, the lateinit check throws, so this branch
                        // never returns normally.
                        if (textView != null) {
                            textView.setText("רישיון פעיל עד " + format);
                            mainActivity.startActivity(new Intent(mainActivity, CloudSpeechActivity.class));
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("subtitleText");
                            throw null;
                        }
                    }
                }
                // Every path that does not throw returns Unit.
                return Unit.INSTANCE;
        }
    }
}
