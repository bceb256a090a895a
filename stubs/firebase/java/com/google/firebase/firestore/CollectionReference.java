/*
 * Stand-in for a Firestore collection reference in the local document store: it only names
 * documents. Not the real SDK.
 */
package com.google.firebase.firestore;

public final class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null || documentPath.isEmpty()) {
            throw new IllegalArgumentException("document path must not be empty");
        }
        return new DocumentReference(firestore, path + "/" + documentPath);
    }
}
