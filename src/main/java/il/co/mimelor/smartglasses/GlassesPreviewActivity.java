/*
 * Builds the caption screen entirely in code: a black vertical layout holding a header row, a
 * subtitle text, a plus and minus pair of round buttons, and EXIT and WAZE buttons. The subtitle's
 * colour and weight come from the "settings" preferences, and the window is kept awake.
 * subtitleView and micStatusView are static, so any code can reach the caption and mic indicator
 * of the most recently created instance without a reference to it. A main-thread Handler runs
 * GlassesRunnable with the clock and battery views, and updateBatteryLevel reads the battery state
 * from the sticky system broadcast.
 */
package il.co.mimelor.smartglasses;

import app.history.DistanceClickListener;
import app.history.GlassesRunnable;
import app.history.PreviewButtonListener;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class GlassesPreviewActivity extends Activity {


    /**
     * Overwritten on every onCreate, so it always points at the latest instance's view and keeps
     * that view alive after the activity is gone.
     */
    public static TextView subtitleView;
    public static TextView micStatusView;
    /**
     * Initial subtitle size in sp; it is read only when onCreate builds the subtitle.
     */
    public float textSize = 26f;

    /**
     * The oval background becomes a circle only when the view is square, as with the 150 by 150
     * layout params used below.
     */
    public static TextView createLargeButton(GlassesPreviewActivity activity, String symbol) {
        TextView button = new TextView(activity);
        button.setText(symbol);
        button.setTextSize(42f);
        button.setTextColor(Color.BLACK);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        // Zero minimums let the layout params alone decide the size, so the circle is not
        // stretched by TextView's default minimum.
        button.setMinWidth(0);
        button.setMinHeight(0);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.WHITE);
        button.setBackground(drawable);
        return button;
    }

    public static TextView createSmallButton(GlassesPreviewActivity activity, String text) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextSize(14f);
        button.setTextColor(Color.BLACK);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(18f);
        drawable.setColor(Color.LTGRAY);
        button.setBackground(drawable);

        return button;
    }

    public static void updateBatteryLevel(GlassesPreviewActivity activity, TextView batteryOverlay) {
        // A null receiver registers nothing; the call just returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null if there is none.
        Intent intent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        // Scales to a percentage with integer division, e.g. level 45 of scale 50 gives 90; a
        // missing extra or a scale of zero shows 0.
        int percentage = (level >= 0 && scale > 0) ? (level * 100 / scale) : 0;
        batteryOverlay.setText(percentage + "% \uD83D\uDD0B");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        String selectedColor = prefs.getString("textColor", "white");
        boolean selectedBold = prefs.getBoolean("textBold", false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        LinearLayout mainContainer = new LinearLayout(this);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setGravity(Gravity.CENTER);
        mainContainer.setBackgroundColor(0xFF000000);

        LinearLayout headerContainer = new LinearLayout(this);
        headerContainer.setOrientation(LinearLayout.HORIZONTAL);
        headerContainer.setGravity(Gravity.CENTER);
        headerContainer.setPadding(0, 0, 0, 120);

        TextView timeText = new TextView(this);
        timeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        timeText.setTextSize(12f);
        timeText.setTextColor(0xFFCCCCCC);

        TextView batteryText = new TextView(this);
        // Replaced by the updateBatteryLevel call below before the screen is first drawn.
        batteryText.setText("🔋87%");
        batteryText.setTextSize(12f);
        batteryText.setTextColor(0xFFCCCCCC);

        Handler clockHandler = new Handler(getMainLooper());
        // Posted rather than run directly, so GlassesRunnable first runs on the main looper after
        // onCreate returns; it receives the handler and both header views.
        clockHandler.post(new GlassesRunnable(timeText, clockHandler, this, batteryText));
        // Fills the battery text at once instead of waiting for the posted runnable.
        updateBatteryLevel(this, batteryText);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One params object is shared by all header views, giving each the same 40 px side
        // margins.
        headerParams.setMargins(40, 0, 40, 20);


        TextView devText = new TextView(this);
        devText.setText("📶");
        devText.setTextSize(16f);
        devText.setTextColor(0xFFFFFFFF);


        TextView settingsText = new TextView(this);
        settingsText.setText("⚙");
        settingsText.setTextSize(12f);
        settingsText.setTextColor(0xFFCCCCCC);
        settingsText.setOnClickListener(new PreviewButtonListener(this, 0));
        // The add order sets the row order: settings, signal, time, battery, then mic status.
        headerContainer.addView(settingsText, headerParams);
        TextView micStatus = new TextView(this);
        micStatus.setText("MIC 🟢");
        micStatus.setTextSize(12f);
        micStatus.setTextColor(0xFF00FF00);
        // Publishes this view through the static field so other code can change the mic indicator
        // text and colour.
        micStatusView = micStatus;
        headerContainer.addView(devText, headerParams);
        headerContainer.addView(timeText, headerParams);
        headerContainer.addView(batteryText, headerParams);

        headerContainer.addView(micStatus  , headerParams);

        subtitleView = new TextView(this);
        subtitleView.setText("תמלול פעיל");
        subtitleView.setTextSize(textSize);
        // Any value without a case here renders white.
        subtitleView.setTextColor(selectedColor == null ? Color.WHITE : switch (selectedColor) {
            case "red" -> Color.RED;
            case "yellow" -> Color.YELLOW;
            case "green" -> Color.GREEN;
            case "white" -> Color.WHITE;
            default -> Color.WHITE;
        });
        // Bold when the settings screen's bold toggle is on; otherwise normal.
        subtitleView.setTypeface(null, selectedBold ? Typeface.BOLD : Typeface.NORMAL);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setMaxLines(3);
        subtitleView.setSingleLine(false);


        TextView decreaseBtn = createLargeButton(this, "-");
        TextView increaseBtn = createLargeButton(this, "+");
        // The integer passed to PreviewButtonListener picks the action: 0 settings, 1 minus, 2
        // plus, 3 exit.
        decreaseBtn.setOnClickListener(new PreviewButtonListener(this, 1));
        increaseBtn.setOnClickListener(new PreviewButtonListener(this, 2));
        LinearLayout fontControlContainer = new LinearLayout(this);
        fontControlContainer.setOrientation(LinearLayout.HORIZONTAL);
        fontControlContainer.setGravity(Gravity.CENTER);
        fontControlContainer.setPadding(0, 40, 0, 40);
        // Sizes are in pixels; every round button shares this 150 by 150 params object with 55 px
        // side margins.
        LinearLayout.LayoutParams fontContainerParams = new LinearLayout.LayoutParams(150, 150);
        fontContainerParams.setMargins(55, 0, 55, 0);
        // Plus is added before minus, so it sits on the left.
        fontControlContainer.addView(increaseBtn, fontContainerParams);
        fontControlContainer.addView(decreaseBtn, fontContainerParams);


        TextView exitBtn = createSmallButton(this, "EXIT");
        TextView wazeBtn = createSmallButton(this, "WAZE");
        exitBtn.setOnClickListener(new PreviewButtonListener(this, 3));
        wazeBtn.setOnClickListener(new DistanceClickListener());
        LinearLayout navContainer = new LinearLayout(this);
        navContainer.setOrientation(LinearLayout.HORIZONTAL);
        navContainer.setGravity(Gravity.CENTER);
        // Both nav buttons share this 180 by 90 px params object.
        LinearLayout.LayoutParams navButtonParams = new LinearLayout.LayoutParams(180, 90);
        navButtonParams.setMargins(25, 10, 25, 30);
        navContainer.addView(exitBtn, navButtonParams);
        navContainer.addView(wazeBtn, navButtonParams);

        mainContainer.addView(headerContainer);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.setMargins(40, 0, 40, 0);
        // MATCH_PARENT width with 40 px margins lets the centred caption wrap across the screen
        // width instead of growing with its text.
        mainContainer.addView(subtitleView, subtitleParams);
        mainContainer.addView(fontControlContainer);
        mainContainer.addView(navContainer);


        setContentView(mainContainer);
    }
}
