/*
 * Captures mono 16-bit PCM from the microphone while the activity's listening flag stays set, and
 * forwards each read buffer to the listener socket and, when present, to the activity's stream
 * manager. Each buffer is also scanned for peak amplitude and zero-crossing rate, and at most
 * every 300 ms these numbers pick a short sound label that is posted to the UI thread. The
 * throttle reads and writes the activity's lastActivityTime, so that field is shared with the UI
 * side. A missing microphone permission or any other exception is reported to the UI, and the
 * recorder is always stopped and released on exit.
 */
package app.history;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import buffers.ByteDataFactory;
import bytes.ByteData;
import callbacks.Task;
import compat.Permissions;
import il.co.mimelor.smartglasses.CloudSpeechActivity;
import net.DataSocket;
import progressions.IntSteps;
import sockets.RealDataSocket;

import java.util.Arrays;

public final class AudioRecordTask implements Task {
    public final DataSocket listener;
    public final CloudSpeechActivity activity;

    public AudioRecordTask(CloudSpeechActivity activity, DataSocket listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final Object invoke() {
        int bufSize;
        AudioRecord recorder = null;
        try {
            if (Permissions.check(activity, "android.permission.RECORD_AUDIO") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                throw new Exception("\u05d0\u05d9\u05df \u05d4\u05e8\u05e9\u05d0\u05ea \u05de\u05d9\u05e7\u05e8\u05d5\u05e4\u05d5\u05df");
            }
            // The buffer is never smaller than 3200 bytes, which is 1600 samples at two bytes
            // each; if the sample rate were 16000 Hz that would be 100 ms of audio per read.
            bufSize = Math.max(android.media.AudioRecord.getMinBufferSize(activity.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
            recorder = new android.media.AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, activity.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            byte[] buffer = new byte[bufSize];
            recorder.startRecording();

            // The flag is checked once per read, so stopping takes effect only after the current
            // read returns.
            while (activity.listening) {
                int read = recorder.read(buffer, 0, bufSize);
                if (read > 0) {
                    // Peak amplitude and zero crossings over the 16-bit little-endian samples
                    int maxAmplitude = 0;
                    int zeroCrossings = 0;
                    int prevSample = 0;
                    int sampleCount = 0;
                    // Walks byte offsets from 0 in steps of 2 so that each step pairs a low byte
                    // with the byte after it.
                    IntSteps range = ranges.RangeUtils.step(ranges.RangeUtils.until(0, read - 1), 2);
                    int first = range.first;
                    int last = range.last;
                    int step = range.step;
                    if (step > 0 ? first <= last : step < 0 && first >= last) {
                        while (true) {
                            int lowByte = buffer[first] & 0xFF;
                            // The high byte keeps its sign and the low byte is masked, so bytes
                            // 0x00,0xFF give (short)(-256) = -256 and bytes 0x34,0x12 give 0x1234
                            // = 4660.
                            int highByte = buffer[first + 1];
                            int sample = (short) (highByte << 8 | lowByte);
                            // A crossing counts only from the second sample onward; a previous
                            // sample of -5 followed by 3 adds one, and 0 is treated as positive.
                            if (sampleCount > 0 && ((prevSample < 0 && sample >= 0) || (prevSample >= 0 && sample < 0))) {
                                zeroCrossings++;
                            }
                            sampleCount++;
                            maxAmplitude = Math.max(maxAmplitude, Math.abs(sample));
                            if (first == last) break;
                            first += step;
                            // prevSample is updated only after the end check, so it always holds
                            // the sample just before the one being read next.
                            prevSample = sample;
                        }
                    }

                    android.util.Log.d("STV_LEVEL", "maxAmplitude=" + maxAmplitude);
                    if (maxAmplitude > 2000) {
                        android.util.Log.d("STV_TIME", "Voice detected: " + System.currentTimeMillis());
                    }

                    // The chunk covers only the first read bytes, because the rest of the buffer
                    // can hold data left from an earlier, longer read.
                    ByteData chunk = ByteDataFactory.of(read, buffer);
                    ((RealDataSocket) listener).send(2, chunk);

                    // The sound label is refreshed at most every 300 ms
                    long now = System.currentTimeMillis();
                    if (now - activity.lastActivityTime >= 300) {
                        activity.lastActivityTime = now;
                        // The rate is crossings per sample; 40 crossings over 400 samples gives
                        // 0.1.
                        float crossRate = sampleCount > 0 ? ((float) zeroCrossings / sampleCount) : 0;
                        String tag = "";
                        // Peaks below 800 leave the tag empty. From 1000 to 1500 the tag is always
                        // the noise label, because the music test needs a peak above 1500. Above
                        // 1500 with a rate of 0.05 to 0.22 (for example 1800 and 0.1) it is the
                        // music label. Above 1500 with any other rate (for example 0.3) it falls
                        // back to the noise label.
                        if (maxAmplitude >= 800) {
                            boolean loud = maxAmplitude > 1500;
                            boolean aboveMinRate = 0.05f <= crossRate;
                            boolean belowMaxRate = !(crossRate > 0.22f);
                            boolean musicLike = aboveMinRate && belowMaxRate && loud;
                            if (musicLike) {
                                tag = "♪ מוזיקה";
                            } else {
                                boolean noisy = maxAmplitude > 1000;
                                if (noisy) {
                                    tag = "רעש";
                                }
                            }
                        }
                        // The label is posted even when the tag is empty, so quiet input also
                        // reaches the UI updater on each 300 ms tick.
                        activity.runOnUiThread(new TextUpdater(1, activity, tag));
                    }
                }
                android.util.Log.d("PCM_HEAD", collections.CollectionUtils.joinToString(collections.ArrayUtils.asList(buffer), ",", null, null, new TextConverter(2), 30));
                SonioxStreamManager manager = activity.streamManager;
                if (manager != null && read > 0) {
                    // A copy is sent because the same buffer is filled again by the next read.
                    manager.sendAudio(Arrays.copyOf(buffer, read));
                }
            }
        } catch (Exception e) {
            // Also reached when the permission check fails; the recorder is still null then, so
            // the finally block skips both cleanup calls.
            activity.runOnUiThread(new dispatch.UiTask(activity, 8, e));
        } finally {
            // Stop and release are guarded separately so that a failing stop does not prevent the
            // release.
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception ignored) {
                }
            }
            if (recorder != null) {
                try {
                    recorder.release();
                } catch (Exception ignored) {
                }
            }
        }
        return common.EmptyResult.INSTANCE;
    }
}
