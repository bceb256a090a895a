/*
 * Test stand-in for one Soniox real-time WebSocket session; it is not the real service. It reads
 * the config frame, collects s16le 16 kHz mono PCM, cuts the stream into utterances by energy and
 * answers each utterance with one frame of final tokens, a token a word, as Debian's pocketsphinx
 * recognised them (see Pocketsphinx). An utterance ends after 0.8 s of quiet audio, after 1 s in
 * which no audio came, at the end of the stream (an empty binary or text frame) or at a clean
 * close; after the last one {"finished":true} is sent and the socket is closed. Audio is handled on
 * a worker thread of the session's own, one task after another, so replies leave in the order of
 * the audio and the socket's reader is never held up by recognition.
 */
package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import org.json.JSONArray;
import org.json.JSONObject;

final class SonioxSession extends WebSocketListener {
    static final int SAMPLE_RATE = 16000;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    private static final int WINDOW_BYTES = BYTES_PER_SECOND / 50;         // 20 ms
    private static final double SPEECH_RMS = 300;                          // about -40 dBFS
    private static final int END_QUIET_WINDOWS = 40;                       // 0.8 s of quiet ends an utterance
    private static final long END_IDLE_MILLIS = 1000;                      // so does 1 s without audio
    private static final int PRE_ROLL_BYTES = BYTES_PER_SECOND * 3 / 10;   // 0.3 s kept before speech
    private static final int MAX_UTTERANCE_BYTES = BYTES_PER_SECOND * 30;

    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "soniox-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    // Read and written on the socket's reader thread.
    private boolean configured;
    private volatile boolean ended;
    // Read and written on the worker thread only.
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private long pendingStartByte;   // offset in the stream of pending's first byte
    private int scanned;             // bytes of pending already looked at
    private boolean speech;          // pending holds speech not yet recognised
    private int quietWindows;
    private long lastAudioNanos;
    private boolean idleCheckScheduled;

    SonioxSession() {
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        if (ended) {
            return;
        }
        if (!configured) {
            String problem = configProblem(text);
            if (problem != null) {
                fail(socket, problem);
            }
            configured = problem == null;
        } else if (text.isEmpty()) {
            endOfStream(socket);
        }
        // Any other text frame ({"type":"keepalive"}, ...) carries no audio.
    }

    @Override
    public void onMessage(WebSocket socket, ByteString bytes) {
        if (ended) {
            return;
        }
        if (!configured) {
            fail(socket, "Audio received before the configuration message");
        } else if (bytes.size() == 0) {
            endOfStream(socket);
        } else {
            byte[] audio = bytes.toByteArray();
            run(() -> audio(socket, audio));
        }
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
        if (!ended) {
            endOfStream(socket);
        }
    }

    @Override
    public void onFailure(WebSocket socket, Throwable t, Response response) {
        ended = true;
        worker.shutdownNow();
    }

    private static String configProblem(String text) {
        JSONObject config;
        try {
            config = new JSONObject(text);
        } catch (Exception e) {
            return "Invalid configuration: not a JSON object";
        }
        if (config.optString("model").isBlank()) {
            return "Invalid configuration: missing model";
        }
        if (!"s16le".equals(config.optString("audio_format"))) {
            return "Invalid configuration: audio_format must be s16le";
        }
        if (config.optInt("sample_rate") != SAMPLE_RATE) {
            return "Invalid configuration: sample_rate must be 16000";
        }
        if (config.optInt("num_channels") != 1) {
            return "Invalid configuration: num_channels must be 1";
        }
        return null;
    }

    private void fail(WebSocket socket, String message) {
        ended = true;
        socket.send(CloudStandIn.object("error_code", 400, "error_message", message).toString());
        socket.close(1000, "Invalid request");
        worker.shutdown();
    }

    private void endOfStream(WebSocket socket) {
        ended = true;
        boolean answer = configured;
        run(() -> {
            flush(socket);
            if (answer) {
                socket.send(CloudStandIn.object("finished", true).toString());
            }
            socket.close(1000, null);
        });
        worker.shutdown();
    }

    // Looks at each new 20 ms window: quiet before speech is dropped down to a short pre-roll, and
    // speech followed by 0.8 s of quiet (or 30 s of speech) goes to the recogniser.
    private void audio(WebSocket socket, byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
        lastAudioNanos = System.nanoTime();
        byte[] audio = pending.toByteArray();
        int cut = 0;
        for (; scanned + WINDOW_BYTES <= audio.length; scanned += WINDOW_BYTES) {
            if (rms(audio, scanned) >= SPEECH_RMS) {
                speech = true;
                quietWindows = 0;
            } else if (speech) {
                quietWindows++;
            }
            int end = scanned + WINDOW_BYTES;
            if (speech && (quietWindows >= END_QUIET_WINDOWS || end - cut >= MAX_UTTERANCE_BYTES)) {
                recognise(socket, Arrays.copyOfRange(audio, cut, end), pendingStartByte + cut);
                cut = end;
                speech = false;
                quietWindows = 0;
            } else if (!speech && end - cut > PRE_ROLL_BYTES) {
                cut = end - PRE_ROLL_BYTES;
            }
        }
        if (cut > 0) {
            pending.reset();
            pending.write(audio, cut, audio.length - cut);
            pendingStartByte += cut;
            scanned -= cut;
        }
        if (speech && !idleCheckScheduled) {
            idleCheckScheduled = true;
            later(() -> idleCheck(socket), END_IDLE_MILLIS);
        }
    }

    // A capture that stops sending after speech still gets its words.
    private void idleCheck(WebSocket socket) {
        long idleMillis = (System.nanoTime() - lastAudioNanos) / 1_000_000;
        idleCheckScheduled = speech && idleMillis < END_IDLE_MILLIS;
        if (idleCheckScheduled) {
            later(() -> idleCheck(socket), END_IDLE_MILLIS - idleMillis);
        } else {
            flush(socket);
        }
    }

    private void flush(WebSocket socket) {
        if (speech) {
            byte[] audio = pending.toByteArray();
            recognise(socket, Arrays.copyOf(audio, audio.length - audio.length % 2), pendingStartByte);
            pendingStartByte += audio.length;
            pending.reset();
            scanned = 0;
            speech = false;
            quietWindows = 0;
        }
    }

    private static void recognise(WebSocket socket, byte[] utterance, long startByte) {
        long offsetMs = startByte * 1000 / BYTES_PER_SECOND;
        long started = System.currentTimeMillis();
        List<Pocketsphinx.Word> words = Pocketsphinx.recognise(utterance, SAMPLE_RATE);
        System.out.printf("cloud stand-in: pocketsphinx heard %d words in %d ms of audio at %d ms, in %d ms%n",
                words.size(), utterance.length * 1000L / BYTES_PER_SECOND, offsetMs,
                System.currentTimeMillis() - started);
        if (words.isEmpty()) {
            return;
        }
        JSONArray tokens = new JSONArray();
        for (Pocketsphinx.Word word : words) {
            tokens.put(CloudStandIn.object("text", word.text + " ",
                    "start_ms", offsetMs + word.startMs, "end_ms", offsetMs + word.endMs,
                    "confidence", word.confidence, "is_final", true, "speaker", "1", "language", "en"));
        }
        socket.send(CloudStandIn.object("tokens", tokens).toString());
    }

    private void run(Runnable task) {
        later(task, 0);
    }

    private void later(Runnable task, long delayMillis) {
        try {
            worker.schedule(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // The stream has ended or the socket failed; nothing more is answered.
        }
    }

    private static double rms(byte[] audio, int offset) {
        double sum = 0;
        for (int i = offset; i < offset + WINDOW_BYTES; i += 2) {
            int sample = (short) ((audio[i] & 0xff) | (audio[i + 1] << 8));
            sum += (double) sample * sample;
        }
        return Math.sqrt(sum / (WINDOW_BYTES / 2.0));
    }
}
