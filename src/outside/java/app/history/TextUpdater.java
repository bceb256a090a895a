/*
 * A Runnable that carries one string into CloudSpeechActivity. Kind 0 makes it the interim
 * transcript line and redraws, kind 1 sets the sound indicator and any other kind sets the
 * language indicator.
 */
package app.history;

import il.co.mimelor.smartglasses.CloudSpeechActivity;

public final class TextUpdater implements Runnable {
    public final int kind;
    public final String text;
    public final CloudSpeechActivity activity;

    public TextUpdater(String text, CloudSpeechActivity activity) {
        this.kind = 0;
        this.text = text;
        this.activity = activity;
    }

    public TextUpdater(int kind, CloudSpeechActivity activity, String text) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        String text = this.text;
        CloudSpeechActivity activity = this.activity;
        switch (kind) {
            case 0:
                // Text for which q2.e_2.Y returns true is ignored and the previous interim line
                // stays. Otherwise lastSpeaker becomes -1, so the interim line is shown without a
                // label.
                if (!q2.e_2.Y(text)) {
                    activity.interimText = text;
                    activity.lastSpeaker = -1;
                    activity.lastUpdateTime = System.currentTimeMillis();
                    activity.updateResultView();
                    return;
                }
                return;
            case 1:
                activity.soundIndicator.setText(text);
                return;
            default:
                activity.languageIndicator.setText(text);
                return;
        }
    }
}
