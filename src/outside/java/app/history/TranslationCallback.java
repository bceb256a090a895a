/*
 * A j2.l_2 callback that receives a translated string for a speaker index and adds it to the
 * transcript, returning X1.h_2.a in both kinds. Kind 0 does the work inline; other kinds pass the
 * text and index to CloudSpeechActivity.appendTranscript.
 */
package app.history;

import android.util.Log;

import il.co.mimelor.smartglasses.CloudSpeechActivity;

public final class TranslationCallback implements j2.l_2 {
    public final int kind;
    public final CloudSpeechActivity activity;
    public final int index;

    public TranslationCallback(CloudSpeechActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final Object i(Object obj) {
        switch (this.kind) {
            case 0: {
                String translatedText = (String) obj;
                CloudSpeechActivity activity = this.activity;
                Log.d("TRANSLATE", "ADDING TO SCREEN = ".concat(translatedText));
                // Text and index are added to the session and finalized lists together, so every
                // text keeps its speaker at the same position. This is done before
                // autoSaveTranscript and the stored history, so both include the new line.
                activity.sessionTexts.add(translatedText);
                activity.sessionSpeakers.add(Integer.valueOf(this.index));
                activity.finalizedTexts.add(translatedText);
                activity.finalizedSpeakers.add(Integer.valueOf(this.index));
                activity.autoSaveTranscript();
                activity.prefs.edit().putString("lastSessionHistory", Y1.h_2.R(activity.finalizedTexts, "\n", null, null, null, 62)).apply();
                activity.updateResultView();
                return X1.h_2.a;
            }
            default: {
                String translatedText = (String) obj;
                CloudSpeechActivity activity = this.activity;
                CloudSpeechActivity.appendTranscript(this.index, activity, translatedText);
                return X1.h_2.a;
            }
        }
    }
}
