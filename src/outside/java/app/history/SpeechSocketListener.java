/*
 * Socket listener shared by two speech clients. mode picks the branch in each method, and target
 * holds a CloudSpeechActivity in mode 0 or a SonioxStreamManager in any other mode. For the
 * activity, incoming JSON splits into interim text that is shown live and final text. Final text
 * is stored, saved and displayed, or sent for translation, depending on a check of the speech and
 * translation languages. For the manager, U sends a JSON session config and resets retry state, T
 * splits tokens into final and interim text for separate sinks, and N and O clear the socket and
 * may schedule a reconnect.
 */
package app.history;

import android.content.SharedPreferences;
import android.util.Log;

import il.co.mimelor.smartglasses.CloudSpeechActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SpeechSocketListener extends I2.l_2 {
    /**
     * Every branch casts target without checking, so mode and target type must match at
     * construction, or the first call throws a ClassCastException.
     */
    public final int mode;
    public final Object target;

    public SpeechSocketListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void N(A2.B_2 socket, String reason) {
        switch (this.mode) {
            case 0: {
                // stopListening is called only for a session that is still listening with no stop
                // requested, so a call after a requested stop leaves the activity alone.
                if (((CloudSpeechActivity) this.target).listening && !((CloudSpeechActivity) this.target).stopRequested) {
                    ((CloudSpeechActivity) this.target).stopListening();
                    return;
                }
                return;
            }
            // The socket reference and connecting flag are cleared before the close callback runs,
            // so that callback already sees no open socket.
            default: {
                ((SonioxStreamManager) this.target).webSocket = null;
                ((SonioxStreamManager) this.target).connecting = false;
                ((SonioxStreamManager) this.target).closeCallback.invoke();
                // A reconnect is scheduled only while running is true. Once running is false, N
                // leaves the manager idle.
                if (((SonioxStreamManager) this.target).running) {
                    SonioxStreamManager.scheduleReconnect((SonioxStreamManager) this.target);
                    return;
                }
                return;
            }
        }
    }

    @Override
    public final void O(N2.g socket, Exception error) {
        switch (this.mode) {
            case 0: {
                Log.e("WS_FAIL", "WebSocket failed: " + error.getMessage(), error);
                // The failure is always logged, but stopListening uses the same guard as in N.
                if (((CloudSpeechActivity) this.target).listening && !((CloudSpeechActivity) this.target).stopRequested) {
                    ((CloudSpeechActivity) this.target).stopListening();
                    return;
                }
                return;
            }
            default: {
                ((SonioxStreamManager) this.target).webSocket = null;
                ((SonioxStreamManager) this.target).connecting = false;
                // Unlike N, O also reports the error text to errorSink and schedules a reconnect
                // without checking running.
                TranscriptCallback transcriptCallback = ((SonioxStreamManager) this.target).errorSink;
                String message = error.getMessage();
                // A null exception message is replaced by a fixed fallback, so onText is not
                // passed null here.
                if (message == null) {
                    message = "חיבור Soniox נכשל";
                }
                transcriptCallback.onText(message);
                ((SonioxStreamManager) this.target).closeCallback.invoke();
                SonioxStreamManager.scheduleReconnect((SonioxStreamManager) this.target);
                return;
            }
        }
    }

    @Override
    public final void T(A2.B_2 socket, String text) {
        switch (this.mode) {
            case 0: {
                Log.d("STV_TIME", "Deepgram message received: " + System.currentTimeMillis());
                // The first word's speaker labels the whole transcript. -1 means there is no words
                // array, no first word, or no speaker field on that word.
                int firstSpeaker = 0;
                ArrayList sessionTexts = ((CloudSpeechActivity) this.target).sessionTexts;
                // These are local aliases of the activity's lists. Only finalizedTexts is trimmed
                // further down.
                ArrayList finalizedTexts = ((CloudSpeechActivity) this.target).finalizedTexts;
                try {
                    JSONObject json = new JSONObject(text);
                    // A message without a channel object is dropped with no state change.
                    if (json.has("channel")) {
                        JSONObject channel = json.getJSONObject("channel");
                        // Only the first alternative is read, and a missing transcript becomes an
                        // empty string.
                        String transcript = channel.getJSONArray("alternatives").getJSONObject(0).optString("transcript", "");
                        JSONArray wordsArray = channel.getJSONArray("alternatives").getJSONObject(0).optJSONArray("words");
                        if (wordsArray != null) {
                            JSONObject firstWordObj = wordsArray.optJSONObject(0);
                            if (firstWordObj != null) {
                                firstSpeaker = firstWordObj.optInt("speaker", -1);
                            } else {
                                firstSpeaker = -1;
                            }
                        } else {
                            firstSpeaker = -1;
                        }
                        String liveText = "" + transcript;
                        // A transcript that fails this check returns early, leaving
                        // lastUpdateTime, interimText and lastSpeaker untouched.
                        if (!q2.e_2.Y(transcript)) {
                            ((CloudSpeechActivity) this.target).lastUpdateTime = System.currentTimeMillis();
                            boolean isFinal = json.optBoolean("is_final", false);
                            // A final result is either stored directly or sent for translation,
                            // and interimText is cleared in both cases. A non-final result
                            // replaces interimText and lastSpeaker instead.
                            if (isFinal) {
                                int speaker = firstSpeaker;
                                // This language check decides between storing the text as it is
                                // and translating it first.
                                if (k2.g.a(((CloudSpeechActivity) this.target).speechLanguage, ((CloudSpeechActivity) this.target).translationLanguage)) {
                                    // The newest session entry, or null for an empty list, is
                                    // compared with the text before anything is stored.
                                    if (!k2.g.a(sessionTexts.isEmpty() ? null : sessionTexts.get(sessionTexts.size() - 1), liveText)) {
                                        // The text and the first-word speaker are appended to both
                                        // the session and finalized lists, and autoSaveTranscript
                                        // runs before any trimming.
                                        Log.d("LATENCY", "DIRECT TO SCREEN time=" + System.currentTimeMillis() + " text=" + liveText);
                                        ((CloudSpeechActivity) this.target).sessionTexts.add(liveText);
                                        ((CloudSpeechActivity) this.target).sessionSpeakers.add(firstSpeaker);
                                        ((CloudSpeechActivity) this.target).finalizedTexts.add(liveText);
                                        ((CloudSpeechActivity) this.target).finalizedSpeakers.add(firstSpeaker);
                                        ((CloudSpeechActivity) this.target).autoSaveTranscript();
                                        // Past 200 entries the oldest finalized text is removed,
                                        // so adding the 201st drops index 0 and leaves 200. Only
                                        // this text list is trimmed here.
                                        if (finalizedTexts.size() > 200) {
                                            finalizedTexts.remove(0);
                                        }
                                        SharedPreferences sharedPreferences = ((CloudSpeechActivity) this.target).prefs;
                                        if (sharedPreferences != null) {
                                            // The trimmed finalizedTexts is saved under
                                            // lastSessionHistory. apply returns without waiting
                                            // for the disk write, and the view is refreshed
                                            // afterwards.
                                            sharedPreferences.edit().putString("lastSessionHistory", Y1.h_2.R(finalizedTexts, "\n", null, null, null, 62)).apply();
                                            ((CloudSpeechActivity) this.target).updateResultView();
                                        } else {
                                            k2.g.h("prefs");
                                            // With no prefs the save never happens, and throw null
                                            // raises a NullPointerException.
                                            throw null;
                                        }
                                    }
                                } else if (!k2.g.a(sessionTexts.isEmpty() ? null : sessionTexts.get(sessionTexts.size() - 1), transcript)) {
                                    // Nothing is added to the lists here. The translated result
                                    // arrives later through TranslationCallback, which carries the
                                    // speaker captured from this message.
                                    Log.d("TRANSLATE", "Before translate. lang=" + ((CloudSpeechActivity) this.target).translationLanguage + " text=" + liveText);
                                    ((CloudSpeechActivity) this.target).translateText(liveText, ((CloudSpeechActivity) this.target).translationLanguage, new TranslationCallback((CloudSpeechActivity) this.target, speaker, 0));
                                }
                                ((CloudSpeechActivity) this.target).interimText = "";
                            } else {
                                ((CloudSpeechActivity) this.target).interimText = liveText;
                                ((CloudSpeechActivity) this.target).lastSpeaker = firstSpeaker;
                                ((CloudSpeechActivity) this.target).updateResultView();
                            }
                            ((CloudSpeechActivity) this.target).updateResultView();
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception ignored) {
                    // Any parse or lookup error drops the message silently, with nothing logged or
                    // shown.
                    return;
                }
            }
            default: {
                // Errors and parse failures go to errorSink, final text goes to audioRecorder, and
                // interim text goes to transcriptSink.
                TranscriptCallback transcriptCallback = ((SonioxStreamManager) this.target).errorSink;
                Log.d("SONIOX_RAW", text);
                try {
                    JSONObject json = new JSONObject(text);
                    // A message flagged finished is ignored entirely. Otherwise an error_message
                    // that passes the check is reported, and the tokens are not read.
                    if (!json.optBoolean("finished", false)) {
                        String errorMessage = json.optString("error_message");
                        if (!q2.e_2.Y(errorMessage)) {
                            transcriptCallback.onText(errorMessage);
                        } else {
                            JSONArray array = json.optJSONArray("tokens");
                            if (array != null) {
                                StringBuilder interimBuilder = new StringBuilder();
                                StringBuilder finalBuilder = new StringBuilder();
                                int count = array.length();
                                String speaker = null;
                                String language = null;
                                // Example: tokens "Hel" final, "lo" final and " wor" not final
                                // give finalText "Hello" and interimText " wor". Speaker and
                                // language keep their values from the latest final token that
                                // passes the checks.
                                for (int index = 0; index < count; index++) {
                                    JSONObject token = array.getJSONObject(index);
                                    // Translation tokens are skipped; only the spoken text is collected.
                                    if (!k2.g.a(token.optString("translation_status"), "translation")) {
                                        String tokenText = token.optString("text");
                                        boolean isFinal = token.optBoolean("is_final", false);
                                        String tokenSpeaker = token.optString("speaker");
                                        if (q2.e_2.Y(tokenSpeaker)) {
                                            tokenSpeaker = null;
                                        }
                                        String tokenLanguage = token.optString("language");
                                        // Speaker and language come only from final tokens, and
                                        // interim tokens add text alone.
                                        if (isFinal) {
                                            finalBuilder.append(tokenText);
                                            if (!q2.e_2.Y(tokenLanguage)) {
                                                language = tokenLanguage;
                                            }
                                            if (tokenSpeaker != null) {
                                                speaker = tokenSpeaker;
                                            }
                                        } else {
                                            interimBuilder.append(tokenText);
                                        }
                                    }
                                }
                                String finalText = finalBuilder.toString();
                                String interimText = interimBuilder.toString();
                                // Final and interim text are routed independently, so one message
                                // can update both sinks.
                                if (!q2.e_2.Y(finalText)) {
                                    ((SonioxStreamManager) this.target).audioRecorder.onFinalText(finalText, speaker, language);
                                }
                                if (!q2.e_2.Y(interimText)) {
                                    ((SonioxStreamManager) this.target).transcriptSink.onText(interimText);
                                }
                            }
                        }
                    }
                    return;
                } catch (Exception e) {
                    // A malformed token or a non-object entry ends up here. The exception text, or
                    // a fixed fallback when that is null, goes to errorSink.
                    String message = e.getMessage();
                    if (message == null) {
                        message = "שגיאה בפענוח תשובת Soniox";
                    }
                    transcriptCallback.onText(message);
                    return;
                }
            }
        }
    }

    @Override
    public final void U(A2.B_2 socket, A2.w_2 response) throws JSONException {
        switch (this.mode) {
            // For the activity, a display update is queued on the UI thread, and an
            // AudioRecordTask bound to this socket is wrapped and started.
            case 0:
                ((CloudSpeechActivity) this.target).runOnUiThread(new DisplayUpdater((CloudSpeechActivity) this.target, 12));
                new a2.a_2(new AudioRecordTask((CloudSpeechActivity) this.target, socket)).start();
                return;
            // The connecting flag and retryCount are reset before the config is built, so the
            // retry count restarts from zero after a successful open.
            default:
                ((SonioxStreamManager) this.target).connecting = false;
                ((SonioxStreamManager) this.target).retryCount = 0;
                JSONObject config = new JSONObject();
                config.put("api_key", ((SonioxStreamManager) this.target).apiKey);
                config.put("model", "stt-rt-v5");
                // activeStatusRef.a() is cast to String and used as the reference id, both in the
                // config and in the log line.
                config.put("client_reference_id", (String) ((SonioxStreamManager) this.target).activeStatusRef.a());
                Log.d("STV_ID", "client_reference_id=" + (String) ((SonioxStreamManager) this.target).activeStatusRef.a());
                // The declared format is signed 16-bit little-endian samples at 16000 per second
                // on one channel, and audio sent later has to match it.
                config.put("audio_format", "s16le");
                config.put("sample_rate", 16000);
                config.put("num_channels", 1);
                // language_hints is left out when the list is empty, instead of being sent as an
                // empty array.
                if (!((SonioxStreamManager) this.target).languages.isEmpty()) {
                    config.put("language_hints", new JSONArray(((SonioxStreamManager) this.target).languages));
                }
                // enable_speaker_diarization takes the autoReconnect flag, and
                // enable_language_identification takes the active flag.
                config.put("enable_speaker_diarization", ((SonioxStreamManager) this.target).autoReconnect);
                config.put("enable_language_identification", ((SonioxStreamManager) this.target).active);
                Log.d("SONIOX_SOCKET", "OPEN socket=" + System.identityHashCode(socket));
                // The logged copy leaves out the API key.
                JSONObject logConfig = new JSONObject(config.toString());
                logConfig.remove("api_key");
                Log.d("SONIOX_CONFIG", logConfig.toString());
                // The full config, key included, is converted by W1.c.c and passed to the socket's
                // g with 1. sessionCallbacks runs only after that hand-off.
                String jsonString = config.toString();
                ((N2.g) socket).g(1, W1.c.c(jsonString));
                ((SonioxStreamManager) this.target).sessionCallbacks.invoke();
                return;
        }
    }
}
