/*
 * Runs one of two jobs chosen by the constructor used. Kind 0 delivers a translated string to its
 * callback only if its request id still matches the activity's latest one. Kind 1 runs a sync
 * client call on a byte array and stores the result in a shared map keyed by the result's source
 * key.
 */
package app.history;

import il.co.mimelor.smartglasses.CloudSpeechActivity;

import java.util.Map;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final int id;
    public final Object target;
    public final Object payload;
    public final Object extra;

    public UiUpdateTask(int requestId, CloudSpeechActivity activity, callbacks.ValueCallback translationCallback, String translated) {
        this.kind = 0;
        this.id = requestId;
        this.target = activity;
        this.payload = translationCallback;
        this.extra = translated;
    }

    /**
     * For this kind the id field holds the data length rather than a request id.
     */
    public UiUpdateTask(remote.SyncClient target, byte[] data, int length, Map responsesMap) {
        this.kind = 1;
        this.target = target;
        this.payload = data;
        this.id = length;
        this.extra = responsesMap;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Only the latest translation request updates the UI
                if (this.id == ((CloudSpeechActivity) this.target).translationRequestId) {
                    ((callbacks.ValueCallback) this.payload).invoke((String) this.extra);
                    return;
                }
                return;
            }
            default: {
                remote.SyncClient client = (remote.SyncClient) this.target;
                byte[] data = (byte[]) this.payload;
                int length = this.id;
                Map responsesMap = (Map) this.extra;
                model.ClientResult response = client.execute(length, data);
                // Puts are made while holding the map's lock, because several of these tasks can
                // fill the same map.
                synchronized (responsesMap) {
                    responsesMap.put(response.source.key, response);
                }
                return;
            }
        }
    }
}
