/*
 * Manages a WebSocket audio session for a CloudSpeechActivity. connect opens at most one socket,
 * guarded by the running, socket and connecting fields. disconnect clears running, pending handler
 * posts and the socket, and scheduleReconnect posts a retry on a main-thread handler with a
 * growing delay. sendAudio pushes copied buffers through the current socket and logs the outcome.
 */
package app.history;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.firestore.FirebaseFirestore;

import il.co.mimelor.smartglasses.CloudSpeechActivity;

import java.util.Arrays;
import java.util.List;

public final class SonioxStreamManager {
    public final CloudSpeechActivity activity;
    public String apiKey;
    public final TranscriptCallback transcriptSink;
    public final FinalTranscriptHandler audioRecorder;
    public final TranscriptCallback errorSink;
    public final StartupAction sessionCallbacks;
    public final DisconnectedAction connectionFactory;
    public final A2.t_2 webSocketClient;
    public final Handler mainHandler;
    public final FirebaseFirestore firestore;
    public final X1.f activeStatusRef;
    public N2.g socket;
    public boolean connecting;
    /**
     * Counts attempts since the last disconnect and selects the backoff delay; disconnect is the
     * only place here that resets it.
     */
    public int retryCount;
    public boolean running;
    public List languages;
    public boolean autoReconnect;
    public boolean active;
    public s1.c tokenProvider;

    public SonioxStreamManager(
            CloudSpeechActivity activity,
            String apiKey,
            TranscriptCallback transcriptSink,
            FinalTranscriptHandler audioRecorder,
            TranscriptCallback errorSink,
            StartupAction sessionCallbacks,
            DisconnectedAction connectionFactory
    ) {
        this.activity = activity;
        this.apiKey = apiKey;
        this.transcriptSink = transcriptSink;
        this.audioRecorder = audioRecorder;
        this.errorSink = errorSink;
        this.sessionCallbacks = sessionCallbacks;
        this.connectionFactory = connectionFactory;
        this.webSocketClient = new A2.t_2();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.firestore = FirebaseFirestore.getInstance();
        this.activeStatusRef = new X1.f(new StartupAction(2, this));
        this.running = true;
        this.languages = Y1.i_2.K(new String[]{"he", "en"});
        this.autoReconnect = true;
        this.active = true;
    }

    /**
     * Does nothing once running is false, so disconnect ends the retry chain. Each call raises
     * retryCount: the third call waits 4000 ms, and the fifth and every later call wait 15000 ms.
     */
    public static final void scheduleReconnect(SonioxStreamManager manager) {
        Handler handler = manager.mainHandler;
        if (!manager.running) return;
        int retryCount = manager.retryCount + 1;
        manager.retryCount = retryCount;
        // Back off: 1s, 2s, 4s, 8s, then 15s
        long delay = 15000L;
        switch (retryCount) {
            case 1: delay = 1000L; break;
            case 2: delay = 2000L; break;
            case 3: delay = 4000L; break;
            case 4: delay = 8000L; break;
        }
        // Clearing all pending posts leaves at most one scheduled retry, but it also drops any
        // other message posted to mainHandler.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new A1.d_2(5, manager), delay);
    }

    public final void disconnect() {
        // running is cleared first, so a later scheduleReconnect or connect call does nothing.
        this.running = false;
        this.mainHandler.removeCallbacksAndMessages(null);
        N2.g socket = this.socket;
        if (socket != null) {
            socket.b("STV closed Soniox", 1000);
        }
        this.socket = null;
        this.connecting = false;
        // Resetting the counter makes the next retry sequence start again at 1 s.
        this.retryCount = 0;
    }

    public final void connect() {
        if (!this.running || this.socket != null || this.connecting) {
            return;
        }
        // connecting is set before the socket exists, so overlapping calls stop at the guard until
        // socket is assigned.
        this.connecting = true;
        A1.C_2 builder = new A1.C_2(2);
        builder.n("wss://stt-rt.soniox.com/transcribe-websocket");
        A1.z_2 request = builder.a();
        SpeechSocketListener listener = new SpeechSocketListener(1, this);
        this.socket = this.webSocketClient.a(request, listener);
    }

    public final void sendAudio(byte[] buffer) {
        Log.d("SONIOX_SOCKET", "SEND socket=" + System.identityHashCode(this.socket));

        boolean sent = false;
        N2.g socket = this.socket;
        if (socket != null) {
            // The buffer is copied, so the caller can overwrite it after this call without
            // changing the bytes handed to the socket.
            sent = socket.g(2, W1.c.g(Arrays.copyOf(buffer, buffer.length)));
        }

        N2.g currentSocket = this.socket;
        Long queue = null;
        if (currentSocket != null) {
            // Field p is read under the socket's own monitor and only logged; queue stays null
            // when there is no socket.
            synchronized (currentSocket) {
                queue = currentSocket.p;
            }
        }

        Log.d("SONIOX_QUEUE", "queue=" + queue);
        Log.d("SONIOX_AUDIO", "sent=" + sent + " bytes=" + buffer.length);

        // A null socket also counts as a failed send.
        if (!sent) {
            Log.e("SONIOX", "AUDIO SEND FAILED bytes=" + buffer.length);
        }
    }
}
