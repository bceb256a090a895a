/*
 * Stand-in for Cloud Firestore: a small in-process document store keyed by "collection/document"
 * path. It starts empty, keeps what set() writes for the life of the process, and tells snapshot
 * listeners about changes on the main thread. Product code writes nothing into it. Not the real SDK.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    // Guarded by this. A stored map is never changed after it is stored; set() replaces it.
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final Map<String, List<DocumentReference.Registration>> listeners = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null || collectionPath.isEmpty()) {
            throw new IllegalArgumentException("collection path must not be empty");
        }
        return new CollectionReference(this, collectionPath);
    }

    synchronized DocumentSnapshot read(String path) {
        return new DocumentSnapshot(documents.get(path));
    }

    /** Stores the data and posts the new snapshot to every listener of that document. */
    synchronized void write(String path, Map<String, Object> data) {
        documents.put(path, data);
        List<DocumentReference.Registration> registered = listeners.get(path);
        if (registered != null) {
            DocumentSnapshot snapshot = new DocumentSnapshot(data);
            for (DocumentReference.Registration registration : registered) {
                post(registration, snapshot);
            }
        }
    }

    /** Registers the listener and posts the current state to it once. */
    synchronized void listen(String path, DocumentReference.Registration registration) {
        List<DocumentReference.Registration> registered = listeners.get(path);
        if (registered == null) {
            registered = new ArrayList<>();
            listeners.put(path, registered);
        }
        registered.add(registration);
        post(registration, new DocumentSnapshot(documents.get(path)));
    }

    synchronized void unlisten(String path, DocumentReference.Registration registration) {
        List<DocumentReference.Registration> registered = listeners.get(path);
        if (registered != null) {
            registered.remove(registration);
            if (registered.isEmpty()) {
                listeners.remove(path);
            }
        }
    }

    // Posting while holding the lock keeps deliveries in the order of the writes.
    private static void post(DocumentReference.Registration registration, DocumentSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> registration.deliver(snapshot));
    }
}
