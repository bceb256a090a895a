/*
 * Hands a fixed text to a value callback when run; both kind codes do the same thing, and
 * TranslateTask posts it so the original text reaches the UI when translation fails.
 */
package app.history;

public final class StatusRunnable implements Runnable {
    public final int kind;
    public final callbacks.ValueCallback callback;
    public final String text;

    public StatusRunnable(callbacks.ValueCallback callback, String text, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.text = text;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String text = this.text;
        callbacks.ValueCallback callback = this.callback;
        switch (kind) {
            case 0:
                callback.invoke(text);
                return;
            default:
                callback.invoke(text);
                return;
        }
    }
}
