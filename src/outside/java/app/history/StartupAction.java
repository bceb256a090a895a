package app.history;

import android.provider.Settings;
import android.util.Log;

import il.co.mimelor.smartglasses.CloudSpeechActivity;
import il.co.mimelor.smartglasses.MainActivity;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Kind 0 reports a connection. Kind 1 returns the main activity's device code. Kind 2 derives a
 * code from the Android ID. Any other value calls reportFullyDrawn.
 */
public final class StartupAction implements j2.a_2 {
    public final int kind;
    public final Object target;

    public StartupAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0: {
                CloudSpeechActivity cloudSpeechActivity = (CloudSpeechActivity) this.target;
                int i2 = CloudSpeechActivity.DEFAULT_MODE;
                Log.d("SONIOX", "Connected");
                cloudSpeechActivity.runOnUiThread(new DisplayUpdater(cloudSpeechActivity, 0));
                return X1.h_2.a;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.target;
                int i = MainActivity.UNUSED_CODE;
                return mainActivity.getDeviceCode();
            }
            case 2: {
                try {
                    SonioxStreamTranscriber transcriber = (SonioxStreamTranscriber) this.target;
                    String str2 = Settings.Secure.getString(transcriber.activity.getContentResolver(), "android_id");
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    Charset charset = q2.a_2.a;
                    byte[] bytes = str2.getBytes(charset);
                    // first 8 hex digits of the SHA-256 of the Android ID, as STV-XXXX-XXXX
                    String hexPrefix = q2.e_2.l0(Y1.g.O(messageDigest.digest(bytes), "", new TextConverter(5), 30), 8);
                    // The 32-byte digest gives 64 hex digits, and 8 are kept. For example, a
                    // prefix of "1A2B3C4D" becomes "STV-1A2B-3C4D".
                    return "STV-" + q2.e_2.l0(hexPrefix, 4) + "-" + q2.e_2.S(hexPrefix, 4);
                } catch (NoSuchAlgorithmException e) {
                    // Every Java platform must provide SHA-256, so this branch is not expected.
                    // The exception is rethrown unwrapped.
                    throw rethrow(e);
                }
            }
            default:
                ((e.i_2) this.target).reportFullyDrawn();
                // This kind always returns null.
                return null;
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
