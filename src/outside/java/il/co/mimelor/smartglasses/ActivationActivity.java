package il.co.mimelor.smartglasses;

import app.insets.InsetsListener;

import J.D_2;
import J.K_2;

import app.history.ActionClickListener;
import app.history.ActivationClickListener;
import app.history.TextConverter;

import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.l_2;
import androidx.activity.m_2;
import androidx.activity.w_2;
import androidx.activity.x_2;

import e.i_2;

import java.security.MessageDigest;
import java.util.WeakHashMap;

import q2.e_2;

/**
 * Shows a device code derived from ANDROID_ID and wires the copy, activate and start buttons.
 */
public final class ActivationActivity extends i_2 {
    public static final int DEFAULT_ID = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge layout with system bar styles that follow the light/dark theme
        j2.l_2 detectDarkMode = w_2.h;
        // Both bar styles share one dark-mode detector, so the bars follow the theme together.
        x_2 statusBarStyle = new x_2(0, 0, detectDarkMode);
        x_2 navigationBarStyle = new x_2(l_2.a, l_2.b, detectDarkMode);
        View decorView = getWindow().getDecorView();
        Resources resources = decorView.getResources();
        boolean statusBarIsDark = (Boolean) detectDarkMode.i(resources);
        Resources navigationResources = decorView.getResources();
        boolean navigationBarIsDark = (Boolean) detectDarkMode.i(navigationResources);
        m_2 edgeToEdge = new m_2();
        Window window = getWindow();
        edgeToEdge.a(statusBarStyle, navigationBarStyle, window, decorView, statusBarIsDark, navigationBarIsDark);
        setContentView(R.layout.activity_activation);
        TextView deviceCodeText =  findViewById(R.id.device_code_text);
        Button copyButton =  findViewById(R.id.copy_button);
        EditText licenseInput=  findViewById(R.id.license_input);
        Button activateButton =  findViewById(R.id.activate_button);
        Button startButton =  findViewById(R.id.start_button);
        TextView statusText =  findViewById(R.id.status_text);

        // The code is computed on every creation and not stored; the same ANDROID_ID always gives
        // the same text.
        deviceCodeText.setText(deviceCode());

        copyButton.setOnClickListener(new ActionClickListener(0, this));

        activateButton.setOnClickListener(new ActivationClickListener(licenseInput, this, statusText));

        startButton.setOnClickListener(new ActivationClickListener(this, licenseInput, activateButton));

        View activationRoot =  findViewById(R.id.activation_root);
        View rootView = activationRoot;
        InsetsListener listener = new InsetsListener(5);
        WeakHashMap weakHashMap = K_2.a;
        D_2.l(rootView, listener);
    }

    /**
     * ANDROID_ID is hashed with SHA-256 so the raw ID is never shown. A null ID or any other
     * failure escapes unchecked through sneakyThrow.
     */
    public final String deviceCode() {
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            MessageDigest digest;
            digest = MessageDigest.getInstance("SHA-256");

            byte[] digested = digest.digest(androidId.getBytes(q2.a_2.a));
            String hash = Y1.g.O(digested, "", new TextConverter(0), 30);

            String section1 = e_2.l0(hash, 8);
            String section2 = e_2.S(section1, 4);
            String section3 = e_2.l0(section1, 4);

            // The result is "STV-" and two sections joined by a dash.
            return "STV-" + section3 + "-" + section2;
        } catch (Throwable thrown) {
            // getInstance declares a checked exception, even though every Java platform must
            // support SHA-256; it is rethrown as-is, without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
