/*
 * Handles one-argument string callbacks for a CloudSpeechActivity, picked by kind. Kind 0 posts
 * partial transcript text to the UI thread. Kind 1 logs an error message and switches the
 * activity's resultsPaused flag on two exact messages. Any other kind stores a received key on the
 * activity and, when one exists, on its transcriber.
 */
package app.history;

import android.util.Log;

import il.co.mimelor.smartglasses.CloudSpeechActivity;

public final class TranscriptCallback implements j2.l_2 {
    public final int kind;
    public final CloudSpeechActivity activity;

    @Override
    public final Object i(Object obj) {
        switch (this.kind) {
            case 0: {
                String partialText = (String) obj;
                Log.d("SONIOX", "Partial: ".concat(partialText));
                this.activity.runOnUiThread(new TextUpdater(partialText, this.activity));
                return X1.h_2.a;
            }
            case 1: {
                String str2 = (String) obj;
                int i2 = CloudSpeechActivity.DEFAULT_MODE;
                Log.e("SONIOX", "Error: ".concat(str2));
                CloudSpeechActivity cloudSpeechActivity = this.activity;
                // Two exact messages act as status signals: the first sets resultsPaused and
                // queues DisplayUpdater with 2, the second clears it and queues DisplayUpdater
                // with 3. Any other message is only logged. The flag is written on the calling
                // thread before the UI update is queued.
                if (str2.equals("\u05d4\u05de\u05db\u05e9\u05d9\u05e8 \u05d7\u05e1\u05d5\u05dd")) {
                    cloudSpeechActivity.resultsPaused = true;
                    cloudSpeechActivity.runOnUiThread(new DisplayUpdater(cloudSpeechActivity, 2));
                }
                if (str2.equals("\u05d4\u05de\u05db\u05e9\u05d9\u05e8 \u05e4\u05e2\u05d9\u05dc")) {
                    cloudSpeechActivity.resultsPaused = false;
                    cloudSpeechActivity.runOnUiThread(new DisplayUpdater(cloudSpeechActivity, 3));
                }
                return X1.h_2.a;
            }
            default: {
                String key = (String) obj;
                // When no transcriber exists yet, only temporaryKey receives the key; in either
                // case the activity keeps it.
                SonioxStreamTranscriber sonioxStreamTranscriber = this.activity.sonioxTranscriber;
                if (sonioxStreamTranscriber != null) {
                    sonioxStreamTranscriber.key = key;
                }
                this.activity.temporaryKey = key;
                Log.d("SONIOX_SECURE", "Creating transcriber with temporary key");
                // Only the key's length is logged, not its value.
                Log.d("SONIOX_SECURE", "Temporary key length = " + key.length());
                Log.d("SONIOX_SECURE", "Key is ready for Soniox");
                Log.d("SONIOX_SECURE", "Temporary Soniox key received");
                return X1.h_2.a;
            }
        }
    }

    public TranscriptCallback(CloudSpeechActivity cloudSpeechActivity, int kind) {
        this.kind = kind;
        this.activity = cloudSpeechActivity;
    }
}
