/*
 * Builds the caption settings screen in code as one scrolling vertical list, whose order on screen
 * is the order of the row calls. Each tappable row gets a listener that receives the prefs and the
 * view it should refresh: the preview for colour, size and bold, or the language label itself.
 * updatePreview turns the stored colour name, size and bold flag into TextView styling. The
 * speaker colour section and the gain block are added into the same panel by their own code.
 */
package il.co.mimelor.smartglasses;

import app.history.ActivationClickListener;
import app.history.SettingsClickListener;
import app.history.SettingsNavListener;
import app.history.TranscriptActionListener;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.Unit;

/**
 * Caption settings: text colour, size, display and speech language, language swap and bold, with
 * a preview styled from the prefs; then the speaker colours and the microphone gain.
 */
public final class SettingsActivity extends AppCompatActivity {

    /** Styles the preview as the caption screen draws captions: textColor, textSize, textBold. */
    public static void updatePreview(SharedPreferences prefs, TextView preview) {
        // An unknown name and a missing key both end in white; for example "blue" gives
        // Color.WHITE.
        String color = prefs.getString("textColor", "white");
        preview.setTextColor("green".equals(color) ? Color.GREEN : "yellow".equals(color) ? Color.YELLOW
                : "red".equals(color) ? Color.RED : Color.WHITE);
        // The size is applied in scaled pixels, 32 when unset.
        preview.setTextSize(prefs.getFloat("textSize", 32f));
        // A null typeface keeps the default family and switches only the bold style.
        preview.setTypeface(null, prefs.getBoolean("textBold", false) ? Typeface.BOLD : Typeface.NORMAL);
    }

    public static void applyTextStyle(SharedPreferences prefs, TextView preview) {
        updatePreview(prefs, preview);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The microphone service reads its gain setting from this same "settings" file.
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // The caption screen sends this when captions keep running behind this screen.
        boolean fromCaptions = getIntent().getBooleanExtra("returnToActiveCaptions", false);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The scroll view is needed because the rows plus the 600 dp gain block run past one
        // screen.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(panel);
        setContentView(scroll);

        // The preview is made as a row, so it keeps the row padding while updatePreview overrides
        // its colour and size.
        TextView preview = row(panel, "תמלול לדוגמה");
        preview.setBackgroundColor(Color.BLACK);
        updatePreview(prefs, preview);
        row(panel, "🎨 צבע טקסט").setOnClickListener(new SettingsClickListener(this, prefs, preview, 0));
        row(panel, "🔠 גודל טקסט").setOnClickListener(new SettingsClickListener(this, prefs, preview, 1));
        // The label itself is passed to its listener, so the listener holds the view showing the
        // language name; when no name is stored, the default is shown.
        TextView displayLabel = row(panel, "🌍 שפת התצוגה: " + prefs.getString("displayLanguageName", "עברית"));
        displayLabel.setOnClickListener(new SettingsClickListener(this, prefs, displayLabel, 2));
        TextView speechLabel = row(panel, "🎤 שפת הדיבור: " + prefs.getString("speechLanguageName", "עברית"));
        speechLabel.setOnClickListener(new SettingsClickListener(this, prefs, speechLabel, 3));
        row(panel, "⇄ החלפת שפות").setOnClickListener(new ActivationClickListener(prefs, speechLabel, displayLabel));
        row(panel, "B טקסט מודגש").setOnClickListener(new TranscriptActionListener(prefs, preview, 2));

        SpeakerColorSettingsPanelKt.installSpeakerColorSettings(this, prefs, panel);
        // The Kotlin callback must return Unit, hence Unit.INSTANCE; calling it closes this
        // screen.
        SonioxGainControls gain = new SonioxGainControls(this, prefs, fromCaptions, () -> {
            finish();
            return Unit.INSTANCE;
        });
        panel.addView(gain, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(600)));

        row(panel, "🛟 תמיכה").setOnClickListener(new SettingsNavListener(this, 1));
        row(panel, "→ חזרה").setOnClickListener(new SettingsNavListener(this, 0));
    }

    /**
     * Appends a padded 20 sp TextView to the panel and returns it, so the caller can attach a
     * listener.
     */
    private TextView row(LinearLayout panel, String text) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(20f);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        panel.addView(row);
        return row;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.625, dp(12) is 31.5 and becomes 32.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
