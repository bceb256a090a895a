/*
 * Maps one input object to a result picked by the kind fixed at construction: a Byte becomes text,
 * or a String reason is logged. Instances stand wherever a one-argument Kotlin function is
 * expected.
 */
package app.history;

import android.util.Log;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kinds 0, 1, 4, 5 and 6 format a byte as two upper-case hex digits. Kind 2 gives the byte's
 * unsigned decimal value. Kind 3 logs a key failure.
 */
public final class TextConverter implements Function1 {
    public final int kind;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                Object[] objArr = new Object[1];
                Byte by = (Byte) obj;
                objArr[0] = by;
                // The copied one-element array is taken as the format arguments, so the result
                // matches kind 1; a negative byte such as -1 prints as FF.
                return String.format("%02X", Arrays.copyOf(objArr, 1));
            }
            case 1: {
                return String.format("%02X", (Byte) obj);
            }
            case 2: {
                // Masking with 255 makes the value unsigned, so byte -1 gives "255" rather than
                // "-1".
                return String.valueOf(((Byte) obj).byteValue() & 255);
            }
            case 3: {
                String reason = (String) obj;
                Log.e("SONIOX_SECURE", "Temporary key failed: ".concat(reason));
                // Returns Unit as the no-value result; the reason is only logged and not kept.
                return Unit.INSTANCE;
            }
            case 4: {
                Object[] objArr3 = new Object[1];
                Byte by3 = (Byte) obj;
                objArr3[0] = by3;
                return String.format("%02X", Arrays.copyOf(objArr3, 1));
            }
            case 5: {
                return String.format("%02X", (Byte) obj);
            }
            default: {
                return String.format("%02X", (Byte) obj);
            }
        }
    }

    public TextConverter(int kind) {
        this.kind = kind;
    }
}
