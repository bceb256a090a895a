/*
 * Acts as a three-argument callback whose behaviour is picked by kind. Kind 0 handles a final
 * transcript for a CloudSpeechActivity: it logs the text, speaker and language, maps the language
 * code to a display label, shows the label, and queues two UI tasks. Kind 1 passes the first
 * argument as a Throwable to a LicenseExpiryCallback. Kind 2 comes from the z2.c constructor and
 * works on that object; any other kind calls b on a z2.g target.
 */
package app.history;

import android.util.Log;
import android.widget.TextView;

import il.co.mimelor.smartglasses.CloudSpeechActivity;

public final class FinalTranscriptHandler implements j2.q_2 {
    public final int kind;
    public final Object target;

    public FinalTranscriptHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Always sets kind 2 and stores the z2.c as the target, which matches the branch that casts
     * the target back to z2.c.
     */
    public FinalTranscriptHandler(z2.c mutex, z2.b_2 owner) {
        this.kind = 2;
        this.target = mutex;
    }

    @Override
    public final Object f(Object obj, Object obj2, Object obj3) {
        switch (this.kind) {
            case 0: {
                CloudSpeechActivity cloudSpeechActivity = (CloudSpeechActivity) this.target;
                String text = (String) obj;
                String speaker = (String) obj2;
                String language = (String) obj3;
                Log.d("SONIOX", "Final: " + text + " Speaker: " + speaker + " Language: " + language + " Display: " + cloudSpeechActivity.displayMode);
                // Hebrew name of the detected language code, or the code itself
                String languageLabel;
                // A null language gives an empty label rather than null, so the later calls and
                // the queued TextUpdater get a non-null String.
                if (language == null) {
                    languageLabel = "";
                } else {
                    switch (language) {
                        case "ar":
                            languageLabel = "\u05e2\u05e8\u05d1\u05d9\u05ea";
                            break;
                        case "de":
                            languageLabel = "\u05d2\u05e8\u05de\u05e0\u05d9\u05ea";
                            break;
                        case "el":
                            languageLabel = "\u05d9\u05d5\u05d5\u05e0\u05d9\u05ea";
                            break;
                        case "en":
                            languageLabel = "\u05d0\u05e0\u05d2\u05dc\u05d9\u05ea";
                            break;
                        case "es":
                            languageLabel = "\u05e1\u05e4\u05e8\u05d3\u05d9\u05ea";
                            break;
                        case "fr":
                            languageLabel = "\u05e6\u05e8\u05e4\u05ea\u05d9\u05ea";
                            break;
                        case "he":
                            languageLabel = "\u05e2\u05d1\u05e8\u05d9\u05ea";
                            break;
                        case "it":
                            languageLabel = "\u05d0\u05d9\u05d8\u05dc\u05e7\u05d9\u05ea";
                            break;
                        case "pt":
                            languageLabel = "\u05e4\u05d5\u05e8\u05d8\u05d5\u05d2\u05d6\u05d9\u05ea";
                            break;
                        case "ru":
                            languageLabel = "\u05e8\u05d5\u05e1\u05d9\u05ea";
                            break;
                        case "tr":
                            languageLabel = "\u05d8\u05d5\u05e8\u05e7\u05d9\u05ea";
                            break;
                        // Codes outside the eleven listed pass through unchanged, so "ja" is shown
                        // as "ja".
                        default:
                            languageLabel = language;
                            break;
                    }
                }
                if (!q2.e_2.Y(languageLabel)) {
                    TextView textView = cloudSpeechActivity.languageIndicator;
                    // languageIndicator must be assigned before final results arrive; if it is
                    // still null, k2.g.h is called with the field name and throw null raises
                    // NullPointerException.
                    if (textView == null) {
                        k2.g.h("languageIndicator");
                        throw null;
                    }
                    textView.setText(languageLabel);
                }
                // The label update is queued before the DeviceNameResolver task.
                // DeviceNameResolver receives the raw code in language, not the label.
                cloudSpeechActivity.runOnUiThread(new TextUpdater(2, cloudSpeechActivity, languageLabel));
                cloudSpeechActivity.runOnUiThread(new DeviceNameResolver(text, speaker, language, cloudSpeechActivity));
                return X1.h_2.a;
            }
            case 1:
                ((LicenseExpiryCallback) this.target).i((Throwable) obj);
                return X1.h_2.a;
            case 2: {
                z2.c mutex = (z2.c) this.target;
                // The z2.c field is set to null through z2.c.g_2 before e(null) is called on the
                // same object.
                z2.c.g_2.set(mutex, null);
                mutex.e(null);
                return X1.h_2.a;
            }
            default: {
                ((z2.g) this.target).b();
                return X1.h_2.a;
            }
        }
    }
}
