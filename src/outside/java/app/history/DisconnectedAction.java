/*
 * Logs a disconnection and returns the shared unit value.
 */
package app.history;

import android.util.Log;

public final class DisconnectedAction implements j2.a_2 {
    @Override
    public final Object a() {
        Log.d("SONIOX", "Disconnected");
        return X1.h_2.a;
    }
}
