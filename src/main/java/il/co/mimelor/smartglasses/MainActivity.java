/*
 * Start screen: checks any stored license code against this device's code, reflects the activation
 * state, and sets up the start and settings buttons, the language spinner, microphone permission
 * and a SpeechRecognizer whose callbacks go to SpeechRecognitionListener. The "license"
 * preferences hold licenseCode, activated, trialStart and trialDays; the "settings" preferences
 * hold selected_language. The fields are public, so code handed this activity can reach the
 * handler, views, preferences, recognizer, list and Firestore instance. openNextScreen picks
 * ActivationActivity or CloudSpeechActivity by elapsed trial time.
 */
package il.co.mimelor.smartglasses;

import app.history.LanguageSelectedListener;
import app.history.MainClickListener;
import app.history.SettingsLongClickListener;
import app.history.SpeechRecognitionListener;
import app.history.StartupAction;
import app.history.TextConverter;

import kotlin.Lazy;
import kotlin.LazyKt;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.security.MessageDigest;
import java.util.ArrayList;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class MainActivity extends AppCompatActivity {
    public static final int DEFAULT_ID = 0;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView subtitleText;
    public Button startButton;

    public TextView statusText;
    public Spinner languageSpinner;
    public SharedPreferences prefs;
    public SpeechRecognizer speechRecognizer;
    public final ArrayList items = new ArrayList();

    public final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    /**
     * StartupAction(1, this) runs only on the first read of loader's value, not when the activity
     * is built.
     */
    public final Lazy loader = LazyKt.lazy(new StartupAction(1, this));


    public static void openNextScreen(MainActivity activity, long trialStart) {

        long now = System.currentTimeMillis();
        long trialDays = 2;
        // Fixed two-day window: 2 × 86,400,000 ms = 172,800,000 ms, computed in long because
        // trialDays is long; from that point on, activation is opened instead of
        // CloudSpeechActivity.
        if (now >= trialStart + (trialDays * 24 * 60 * 60 * 1000)) {

            Intent intent = new Intent(activity, ActivationActivity.class);
            activity.startActivity(intent);
        } else {

            Intent intent = new Intent(activity, CloudSpeechActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        SharedPreferences sharedPrefs = getSharedPreferences("license", MODE_PRIVATE);
        String savedCode = sharedPrefs.getString("licenseCode", null);

        if (savedCode != null && !StringsKt.isBlank(savedCode)) {
            // A failed check only clears activated; a valid code leaves the stored flag as it was,
            // so this never activates the app by itself.
            if (!LicenseVerifier.INSTANCE.verify(this, savedCode, deviceCode()).getValid()) {

                sharedPrefs.edit().putBoolean("activated", false).apply();
            }
        }



        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        subtitleText =  findViewById(R.id.subtitle_text);
        startButton =  findViewById(R.id.start_button);
        statusText =  findViewById(R.id.status_text);

        boolean isActivated = sharedPrefs.getBoolean("activated", false);

        if (isActivated) {

            subtitleText.setText("");
        } else {
            long trialStart = sharedPrefs.getLong("trialStart", 0);
            int trialDays = sharedPrefs.getInt("trialDays", 2);
            if (trialStart == 0) {

            } else {
                long now = System.currentTimeMillis();
                // 24L makes the product long; the division truncates toward zero, e.g. 1.5 days
                // left gives 1, and an expired trial gives zero or less.
                long daysLeft = ((trialStart + (trialDays * 24L * 60 * 60 * 1000)) - now) / (24 * 60 * 60 * 1000L);

            }
        }
        TextView settingsButton = findViewById(R.id.settings_button);
        startButton.setOnClickListener(new MainClickListener(this, 0));



        languageSpinner = findViewById(R.id.language_spinner);
        String[] languages = new String[]{"עברית", "English", "Français", "Русский", "العربية", "Español"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, languages);
        languageSpinner.setAdapter(adapter);

        String saved = prefs.getString("selected_language", "עברית");
        // indexOf returns -1 when the saved name is not in the array, and then the spinner keeps
        // its first item.
        int index = ArraysKt.indexOf(languages, saved);
        if (index >= 0) languageSpinner.setSelection(index);

        languageSpinner.setOnItemSelectedListener(new LanguageSelectedListener(this, languages));



        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Asks only when the permission is not yet granted, using request code 1.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        // The recognizer is created whether or not audio permission has been granted yet.
        speechRecognizer.setRecognitionListener(new SpeechRecognitionListener(this));

        startButton.setOnLongClickListener(new SettingsLongClickListener(this));
        settingsButton.setOnClickListener(new MainClickListener(this, 1));


        statusText.setText("מוכן Google");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending callback and message on the shared handler so none run against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        try {
            // Failures while releasing the recognizer are printed rather than rethrown, so
            // onDestroy still finishes.
            speechRecognizer.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Restores the start button each time the screen comes back to the front.
        startButton.setEnabled(true);
        startButton.setText("תמלול");
        SharedPreferences sharedPrefs = getSharedPreferences("license", MODE_PRIVATE);
        boolean isActivated = sharedPrefs.getBoolean("activated", false);

        if (isActivated) {

            subtitleText.setText("");
        }
    }

    public final String deviceCode() {
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest(androidId.getBytes(Charsets.UTF_8));
            // Same derivation as ActivationActivity.deviceCode, but the bytes are turned into text
            // by TextConverter(4), where that class passes 0.
            String hashedDigest = ArraysKt.joinToString(hashed, "", "", "", -1, "...", new TextConverter(4));
            String subAndroidId = hashedDigest;
            String first4 = StringsKt.take(subAndroidId, 8);
            // Despite the names, first4 holds eight characters; last4 is characters five to eight
            // and middle4 the first four, so the result is STV-, the first four, a dash, then the
            // next four.
            String last4 = StringsKt.drop(first4, 4);
            String middle4 = StringsKt.take(first4, 4);
            return "STV-" + middle4 + "-" + last4;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
