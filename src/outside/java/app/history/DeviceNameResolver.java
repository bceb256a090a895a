/*
 * Takes one recognised text result with a speaker key and a language code, and adds it to the
 * activity's transcript. The text goes in directly when no language is given or it already matches
 * the target language; otherwise it is translated first and TranslationCallback receives the
 * result with the speaker index.
 */
package app.history;

import il.co.mimelor.smartglasses.CloudSpeechActivity;

import strings.StringUtils;

public final class DeviceNameResolver implements Runnable {
    public final String name;
    public final String key;
    public final String previous;
    public final CloudSpeechActivity activity;

    public DeviceNameResolver(String name, String key, String previous, CloudSpeechActivity activity) {
        this.name = name;
        this.key = key;
        this.previous = previous;
        this.activity = activity;
    }

    @Override
    public final void run() {
        String text = this.name;
        // Blank text is dropped and never reaches the transcript.
        if (!StringUtils.isBlank(text)) {
            String speakerText = this.key;
            // A missing or non-numeric speaker key leaves the speaker as -1.
            int speaker = -1;
            if (speakerText != null) {
                Integer num = strings.NumberParser.toIntOrNull(speakerText);
                if (num != null) {
                    speaker = num.intValue();
                }
            }
            String language = this.previous;
            CloudSpeechActivity appActivity = this.activity;
            if (language == null || StringUtils.isBlank(language) || language.equals(appActivity.targetLanguage)) {
                CloudSpeechActivity.appendTranscript(speaker, appActivity, text);
            } else {
                appActivity.translateText(text, appActivity.targetLanguage, new TranslationCallback(appActivity, speaker, 1));
            }
        }
    }
}
