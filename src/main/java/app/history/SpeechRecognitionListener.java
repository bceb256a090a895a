/*
 * Turns speech recognizer callbacks into subtitles for a MainActivity. Partial results show the
 * last 45 characters of the first hypothesis. Final results are split into words, wrapped into
 * lines and appended to the activity's items list, which is shown joined by newlines. Every text
 * update goes to subtitleText and, when the static GlassesPreviewActivity fields are set, to those
 * views too. Errors only change the mic indicator and log the code.
 */
package app.history;

import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.util.Log;
import android.widget.TextView;

import il.co.mimelor.smartglasses.GlassesPreviewActivity;
import il.co.mimelor.smartglasses.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class SpeechRecognitionListener implements RecognitionListener {
    public final MainActivity activity;

    public SpeechRecognitionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
        // Each static view is null-checked on its own; when micStatusView is null, the error is
        // only logged.
        if (GlassesPreviewActivity.micStatusView != null) {
            GlassesPreviewActivity.micStatusView.setText("MIC 🟡");
        }
        if (GlassesPreviewActivity.micStatusView != null) {
            GlassesPreviewActivity.micStatusView.setTextColor(Color.YELLOW);
        }
        Log.d("SmartGlasses", "SpeechRecognizer error: " + error);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // Only the first hypothesis is used; a null bundle, a missing list or an empty list all
        // become an empty string, which the blank check ignores.
        List matches = partialResults != null
                ? partialResults.getStringArrayList("results_recognition")
                : null;
        String spoken = matches != null
                ? (String) CollectionsKt.getOrNull(matches, 0)
                : null;
        if (spoken == null) {
            spoken = "";
        }
        if (!StringsKt.isBlank(spoken)) {
            // Show only the last 45 characters
            int displayLimit = 45;
            int length = spoken.length();
            // Clamps the window to the text length so substring never gets a negative start: 60
            // characters start at index 15, while 30 are shown whole.
            if (displayLimit > length) {
                displayLimit = length;
            }
            String tail = spoken.substring(length - displayLimit);
            activity.subtitleText.setText(tail);
            if (GlassesPreviewActivity.subtitleView != null) {
                GlassesPreviewActivity.subtitleView.setText(tail);
            }
        }
    }

    @Override
    public void onResults(Bundle results) {
        List matches = results != null
                ? results.getStringArrayList("results_recognition")
                : null;
        String spoken = matches != null
                ? (String) CollectionsKt.getOrNull(matches, 0)
                : null;
        if (spoken == null) {
            spoken = "";
        }
        if (!StringsKt.isBlank(spoken)) {
            List<String> items = activity.items;
            // Trimming first keeps the whitespace split below from producing empty leading or
            // trailing words.
            String cleanText = StringsKt.trim((CharSequence) spoken).toString();
            if (!StringsKt.isBlank(cleanText)) {
                String currentLine = "";
                Pattern pattern = Pattern.compile("\\s+");
                Matcher matcher = pattern.matcher(cleanText);
                List words;
                // With no whitespace the text is one word; otherwise each match ends a word, and
                // the text after the last match is the final word.
                if (!matcher.find()) {
                    words = CollectionsKt.listOf(cleanText);
                } else {
                    ArrayList wordList = new ArrayList(10);
                    int lastIndex = 0;
                    do {
                        wordList.add(cleanText.subSequence(lastIndex, matcher.start()).toString());
                        lastIndex = matcher.end();
                    } while (matcher.find());
                    wordList.add(cleanText.subSequence(lastIndex, cleanText.length()).toString());
                    words = wordList;
                }
                // Wrap words into lines of at most 26 characters
                ArrayList wrappedLines = new ArrayList();
                for (String word : (List<String>) words) {
                    String candidate;
                    if (StringsKt.isBlank(currentLine)) {
                        candidate = word;
                    } else {
                        candidate = currentLine + " " + word;
                    }
                    // Greedy wrap: for example, "hello world this is a long sentence" gives "hello
                    // world this is a long" (exactly 26) and "sentence". A single word longer than
                    // 26 characters still becomes its own unbroken line.
                    if (candidate.length() > 26) {
                        if (!StringsKt.isBlank(currentLine)) {
                            wrappedLines.add(currentLine);
                        }
                        currentLine = word;
                    } else {
                        currentLine = candidate;
                    }
                }
                if (!StringsKt.isBlank(currentLine)) {
                    wrappedLines.add(currentLine);
                }
                // Keep only the last three lines
                for (Object line : wrappedLines) {
                    // items belongs to the activity and persists between results, so older lines
                    // drop from the front as new lines arrive.
                    items.add((String) line);
                    while (items.size() > 3) {
                        items.remove(0);
                    }
                }
                // A limit of -1 means no truncation, so the ellipsis argument is not applied.
                String currentText = CollectionsKt.joinToString(items, "\n", "", "", -1, "...", null);
                activity.subtitleText.setText(currentText);
                if (GlassesPreviewActivity.subtitleView != null) {
                    GlassesPreviewActivity.subtitleView.setText(currentText);
                }
            }
        }
    }
}
