/*
 * Wraps a kind and a target as a no-argument Kotlin function that returns the MainActivity
 * target's device code when invoked.
 */
package app.history;

import il.co.mimelor.smartglasses.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * Kind 1 returns the main activity's device code.
 */
public final class StartupAction implements Function0 {
    public final int kind;
    public final Object target;

    public StartupAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        // The switch has only a default branch, so every kind value reaches this cast, and a
        // target that is not a MainActivity throws ClassCastException.
        switch (this.kind) {
            default: {
                MainActivity mainActivity = (MainActivity) this.target;
                return mainActivity.deviceCode();
            }
        }
    }
}
