package app.history;

import android.util.Log;

import il.co.mimelor.smartglasses.ActivationActivity;
import il.co.mimelor.smartglasses.CloudSpeechActivity;
import il.co.mimelor.smartglasses.MainActivity;
import il.co.mimelor.smartglasses.SupportActivity;

import java.util.Arrays;

/**
 * Kinds 0, 1, 4, 5 and 6 format a byte as two upper-case hex digits. Kind 2 gives the byte's
 * unsigned decimal value. Kind 3 logs a key failure. Any other value narrows a b2.g to r2.q_2.
 */
public final class TextConverter implements j2.l_2 {
    public final int kind;

    @Override
    public final Object i(Object obj) {
        switch (this.kind) {
            case 0: {
                Object[] objArr = new Object[1];
                Byte by = (Byte) obj;
                objArr[0] = by;
                int i = ActivationActivity.LOG_LEVEL_UNUSED;
                // %02X on a Byte prints its two's-complement bits, so -1 becomes "FF" and 10
                // becomes "0A".
                return String.format("%02X", Arrays.copyOf(objArr, 1));
            }
            case 1: {
                Object[] objArr2 = new Object[1];
                Byte by2 = (Byte) obj;
                objArr2[0] = by2;
                int i2 = CloudSpeechActivity.DEFAULT_MODE;
                return String.format("%02X", Arrays.copyOf(objArr2, 1));
            }
            case 2: {
                int i3 = CloudSpeechActivity.DEFAULT_MODE;
                // Masking with 255 gives a value in 0..255, so -1 becomes "255" rather than "-1".
                return String.valueOf(((Byte) obj).byteValue() & 255);
            }
            case 3: {
                String str3 = (String) obj;
                int i4 = CloudSpeechActivity.DEFAULT_MODE;
                Log.e("SONIOX_SECURE", "Temporary key failed: ".concat(str3));
                return X1.h_2.a;
            }
            case 4: {
                Object[] objArr3 = new Object[1];
                Byte by3 = (Byte) obj;
                objArr3[0] = by3;
                int i5 = MainActivity.UNUSED_CODE;
                return String.format("%02X", Arrays.copyOf(objArr3, 1));
            }
            case 5: {
                Object[] objArr4 = new Object[1];
                Byte by4 = (Byte) obj;
                objArr4[0] = by4;
                return String.format("%02X", Arrays.copyOf(objArr4, 1));
            }
            case 6: {
                Object[] objArr5 = new Object[1];
                Byte by5 = (Byte) obj;
                objArr5[0] = by5;
                int i6 = SupportActivity.UNUSED_FLAG;
                return String.format("%02X", Arrays.copyOf(objArr5, 1));
            }
            default: {
                b2.g element = (b2.g) obj;
                // Elements of any other type map to null instead of throwing.
                return element instanceof r2.q_2 ? (r2.q_2) element : null;
            }
        }
    }

    public TextConverter(int kind) {
        this.kind = kind;
    }
}
