/*
 * Shows the activation screen with a code derived from this device, a license field, and copy,
 * activate and start buttons whose behaviour lives in the listener classes they are given.
 * onCreate sets up the edge-to-edge window before inflating the layout, then fills in the device
 * code and wires the buttons. deviceCode hashes ANDROID_ID with SHA-256, turns the bytes into text
 * through TextConverter, and keeps the first eight characters as STV-xxxx-yyyy.
 */
package il.co.mimelor.smartglasses;

import app.history.ActionClickListener;
import app.history.ActivationClickListener;
import app.history.TextConverter;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.security.MessageDigest;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ActivationActivity extends AppCompatActivity {
    public static final int DEFAULT_ID = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge layout with system bar styles that follow the light/dark theme
        Function1<Resources, Boolean> detectDarkMode = res -> (res.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        View decorView = getWindow().getDecorView();
        // Both flags come from the same night-mode test on the decor view's resources; in night
        // mode each is true, so the setters below pass false and the bars get light icons.
        boolean statusBarIsDark = detectDarkMode.invoke(decorView.getResources());
        boolean navigationBarIsDark = detectDarkMode.invoke(decorView.getResources());
        Window window = getWindow();
        // With decor fitting turned off, content draws behind the transparent bars, which is why
        // the root gets the insets listener at the end.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setNavigationBarContrastEnforced(true);
        WindowInsetsControllerCompat edgeToEdge = new WindowInsetsControllerCompat(window, decorView);
        edgeToEdge.setAppearanceLightStatusBars(!statusBarIsDark);
        edgeToEdge.setAppearanceLightNavigationBars(!navigationBarIsDark);
        setContentView(R.layout.activity_activation);
        TextView deviceCodeText =  findViewById(R.id.device_code_text);
        Button copyButton =  findViewById(R.id.copy_button);
        EditText licenseInput=  findViewById(R.id.license_input);
        Button activateButton =  findViewById(R.id.activate_button);
        Button startButton =  findViewById(R.id.start_button);
        TextView statusText =  findViewById(R.id.status_text);

        deviceCodeText.setText(deviceCode());

        copyButton.setOnClickListener(new ActionClickListener(0, this));

        // The activate and start buttons use two different ActivationClickListener constructors,
        // chosen by argument types and order, so keep that order when editing.
        activateButton.setOnClickListener(new ActivationClickListener(licenseInput, this, statusText));

        startButton.setOnClickListener(new ActivationClickListener(this, licenseInput, activateButton));

        View activationRoot =  findViewById(R.id.activation_root);
        // Pads the root by the system bars so the content clears them.
        ViewCompat.setOnApplyWindowInsetsListener(activationRoot, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }

    public final String deviceCode() {
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            MessageDigest digest;
            digest = MessageDigest.getInstance("SHA-256");

            // A null ANDROID_ID fails here with a NullPointerException, which leaves through
            // sneakyThrow just like the checked NoSuchAlgorithmException from getInstance.
            byte[] digested = digest.digest(androidId.getBytes(Charsets.UTF_8));
            // A limit of -1 joins every digest byte, each turned into text by TextConverter(0),
            // with no separator, prefix or postfix, so the "..." marker never appears.
            String hash = ArraysKt.joinToString(digested, "", "", "", -1, "...", new TextConverter(0));

            String section1 = StringsKt.take(hash, 8);
            // Example: if hash starts "a1b2c3d4", section1 is "a1b2c3d4", section2 is "c3d4" and
            // section3 is "a1b2", giving "STV-a1b2-c3d4".
            String section2 = StringsKt.drop(section1, 4);
            String section3 = StringsKt.take(section1, 4);

            return "STV-" + section3 + "-" + section2;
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
