/*
 * A Runnable that updates the CloudSpeechActivity screen, with kind choosing the update. Several
 * kinds set the connection dot colour or restart listening. Kinds 2 and 4 write a fixed service
 * message. Kinds 6, 9 and the default show a status message only while nothing is finalized, and
 * otherwise redraw the transcript. Kind 5 rebuilds the transcript view from the session lists and
 * the display preferences. Kind 10 schedules kind 11, which stops listening after a delay if the
 * network is available.
 */
package app.history;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import il.co.mimelor.smartglasses.CloudSpeechActivity;

import java.util.ArrayList;

public final class DisplayUpdater implements Runnable {
    public final int kind;
    public final CloudSpeechActivity activity;

    public DisplayUpdater(CloudSpeechActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Typeface typeface;
        switch (this.kind) {
            case 0: {
                CloudSpeechActivity activity = this.activity;
                activity.setStatusColor(Color.GREEN);
                return;
            }
            case 1: {
                CloudSpeechActivity activity = this.activity;
                activity.startListening();
                return;
            }
            case 2: {
                CloudSpeechActivity activity = this.activity;
                activity.finishSession();
                activity.resultText.setText("השירות אינו פעיל\nאנא פנה לתמיכה");
                return;
            }
            case 3: {
                CloudSpeechActivity activity = this.activity;
                activity.startListening();
                return;
            }
            case 4: {
                this.activity.resultText.setText("השירות אינו פעיל\nאנא פנה לתמיכה");
                return;
            }
            case 5: {
                CloudSpeechActivity activity = this.activity;
                ArrayList texts = new ArrayList();
                ArrayList speakers = new ArrayList();
                String interim = activity.interimText;
                ArrayList sessionSpeakers = activity.sessionSpeakers;
                ArrayList sessionTexts = activity.sessionTexts;
                // With no interim text, 15 is passed to Y1.h_2.S for each session list. Otherwise
                // 14 is passed and the interim text is appended as the last line, tagged with
                // lastSpeaker.
                if (q2.e_2.Y(interim)) {
                    texts.addAll(Y1.h_2.S(15, sessionTexts));
                    speakers.addAll(Y1.h_2.S(15, sessionSpeakers));
                } else {
                    texts.addAll(Y1.h_2.S(14, sessionTexts));
                    speakers.addAll(Y1.h_2.S(14, sessionSpeakers));
                    texts.add(activity.interimText);
                    speakers.add(Integer.valueOf(activity.lastSpeaker));
                }
                // Only green, red and yellow are recognised: the hash code picks a branch and
                // equals confirms it. Any other name, or null, keeps the starting baseColor.
                String colorName = activity.prefs.getString("textColor", "white");
                int baseColor = -1;
                if (colorName != null) {
                    int hashCode = colorName.hashCode();
                    if (hashCode != -734239628) {
                        if (hashCode != 112785) {
                            if (hashCode == 98619139 && colorName.equals("green")) {
                                baseColor = Color.GREEN;
                            }
                        } else if (colorName.equals("red")) {
                            baseColor = Color.RED;
                        }
                    } else if (colorName.equals("yellow")) {
                        baseColor = Color.YELLOW;
                    }
                }
                float textSize = 32.0f;
                // The size may have been stored as a string
                try {
                    // getFloat throws ClassCastException when the value was stored as a string.
                    // The fallback reads it as a string and passes it to q2.k_2.I; if that returns
                    // null, the size stays at 32.
                    textSize = activity.prefs.getFloat("textSize", 32.0f);
                } catch (ClassCastException unused) {
                    String sizeText = activity.prefs.getString("textSize", "32");
                    if (sizeText != null) {
                        Float parsed = q2.k_2.I(sizeText);
                        if (parsed != null) {
                            textSize = parsed.floatValue();
                        }
                    }
                }
                activity.resultText.setTextSize(textSize);
                boolean bold = activity.prefs.getBoolean("textBold", false);
                if (bold) {
                    typeface = Typeface.DEFAULT_BOLD;
                } else {
                    typeface = Typeface.DEFAULT;
                }
                activity.resultText.setTypeface(typeface);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                int index = 0;
                for (Object obj : texts) {
                    int nextIndex = index + 1;
                    if (index < 0) {
                        Y1.i_2.L();
                        throw null;
                    }
                    String line = (String) obj;
                    // The speaker list may be shorter than texts. A missing id reads as -1, which
                    // gets no label and the base colour.
                    int speaker = ((Number) (index >= 0 && index < speakers.size() ? speakers.get(index) : Integer.valueOf(-1))).intValue();
                    String speakerLabel = speaker >= 0 ? activity.speakerLabel(speaker) : "";
                    // start is taken before the label is appended, so the colour span covers both
                    // the label and the line.
                    int start = spannableStringBuilder.length();
                    if (!q2.e_2.Y(speakerLabel)) {
                        spannableStringBuilder.append(speakerLabel.concat(": "));
                    }
                    spannableStringBuilder.append(line);
                    int end = spannableStringBuilder.length();
                    // Speakers 0, 1 and 2 get fixed colours whatever the textColor preference
                    // says; any other id, -1 included, uses baseColor. For example, speaker 1 is
                    // drawn in rgb(255, 70, 70).
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(speaker != 0 ? speaker != 1 ? speaker != 2 ? baseColor : -256 : Color.rgb(255, 70, 70) : Color.rgb(0, 170, 255)), start, end, 33);
                    // The newline is appended after end is taken, so it lies outside the colour
                    // span.
                    if (index < Y1.i_2.J(texts)) {
                        spannableStringBuilder.append("\n");
                    }
                    index = nextIndex;
                }
                Log.d("STV_TIME", "Text displayed: " + System.currentTimeMillis());
                String shownText = spannableStringBuilder.toString();
                Character firstLetter = null;
                // The whole shown text is scanned, labels included, and digits and punctuation are
                // skipped. So a label containing a letter decides the direction before the first
                // line's own text.
                for (int i = 0; i < shownText.length(); i++) {
                    char ch = shownText.charAt(i);
                    if (Character.isLetter(ch)) {
                        firstLetter = Character.valueOf(ch);
                        break;
                    }
                }
                // Right-to-left layout when the first letter lies in U+0590..U+08FF (Hebrew, Arabic, ...)
                char charValue = firstLetter != null ? firstLetter.charValue() : (char) 0;
                // If the text has no letter at all, charValue is 0 and the left-to-right branch is
                // taken.
                if ('\u0590' <= charValue && charValue < 2304) {
                    activity.resultText.setLayoutDirection(1);
                    activity.resultText.setTextDirection(4);
                    activity.resultText.setTextAlignment(5);
                    activity.resultText.setGravity(8388661);
                } else {
                    activity.resultText.setLayoutDirection(0);
                    activity.resultText.setTextDirection(3);
                    activity.resultText.setTextAlignment(5);
                    activity.resultText.setGravity(8388659);
                }
                activity.resultText.setText(spannableStringBuilder);
                activity.resultText.setText(spannableStringBuilder);
                return;
            }
            case 6: {
                CloudSpeechActivity activity = this.activity;
                if (activity.finalizedTexts.isEmpty()) {
                    // The reconnect message replaces the view only while nothing is finalized;
                    // otherwise the transcript is redrawn and stays visible.
                    activity.resultText.setText("⚠ החיבור אבד\nמנסה להתחבר מחדש...");
                    return;
                }
                activity.updateResultView();
                return;
            }
            case 7: {
                CloudSpeechActivity activity = this.activity;
                activity.stopRequested = false;
                activity.startListening();
                return;
            }
            case 8: {
                CloudSpeechActivity activity = this.activity;
                if (activity.connectionDot != null) {
                    activity.setStatusColor(Color.YELLOW);
                    return;
                }
                return;
            }
            case 9: {
                CloudSpeechActivity activity = this.activity;
                // connectionDot and resultText are each checked on their own, so the dot can turn
                // red even when there is no text view.
                if (activity.connectionDot != null) {
                    activity.setStatusColor(Color.RED);
                }
                if (activity.resultText != null) {
                    if (activity.finalizedTexts.isEmpty()) {
                        activity.resultText.setText("אין חיבור לאינטרנט...");
                        return;
                    }
                    activity.updateResultView();
                    return;
                }
                return;
            }
            case 10: {
                CloudSpeechActivity activity = this.activity;
                if (activity.connectionDot != null) {
                    activity.setStatusColor(Color.YELLOW);
                }
                // Kind 11 runs 1500 ms later on the main looper and checks both flags again then.
                // If listening has stopped or the network is unavailable by that time, it does
                // nothing.
                if (activity.listening) {
                    new Handler(Looper.getMainLooper()).postDelayed(new DisplayUpdater(activity, 11), 1500L);
                    return;
                }
                return;
            }
            case 11: {
                CloudSpeechActivity activity = this.activity;
                if (activity.networkAvailable && activity.listening) {
                    activity.stopListening();
                    return;
                }
                return;
            }
            default: {
                CloudSpeechActivity activity = this.activity;
                // Green marks an active connection; the placeholder text appears only while the
                // transcript is empty.
                activity.setStatusColor(Color.GREEN);
                if (activity.finalizedTexts.isEmpty()) {
                    activity.resultText.setText("מקשיב...");
                    return;
                }
                activity.updateResultView();
                return;
            }
        }
    }
}
