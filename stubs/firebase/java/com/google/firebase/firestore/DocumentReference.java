/*
 * Stand-in for a Firestore document reference in the local document store: read it, listen to it,
 * or (in tests) write it. Not the real SDK.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** The document as it is now; the snapshot does not exist if nothing was written. */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.read(path));
    }

    /**
     * Replaces the document with a copy of the data. Whole numbers are kept as Long, Float as
     * Double and Date as Timestamp, as they read back from Firestore.
     */
    public Task<Void> set(Map<String, Object> data) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            copy.put(entry.getKey(), normalize(entry.getValue()));
        }
        firestore.write(path, Collections.unmodifiableMap(copy));
        return Tasks.forResult(null);
    }

    /**
     * Delivers the current state once, then every change, on the main thread until the returned
     * registration is removed.
     */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        Registration registration = new Registration(listener);
        firestore.listen(path, registration);
        return registration;
    }

    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Date) {
            long millis = ((Date) value).getTime();
            return new Timestamp(
                    Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1_000_000);
        }
        return value;
    }

    final class Registration implements ListenerRegistration {
        private final EventListener<DocumentSnapshot> listener;
        private volatile boolean active = true;

        Registration(EventListener<DocumentSnapshot> listener) {
            this.listener = listener;
        }

        void deliver(DocumentSnapshot snapshot) {
            if (active) {
                listener.onEvent(snapshot, null);
            }
        }

        @Override
        public void remove() {
            active = false;
            firestore.unlisten(path, this);
        }
    }
}
