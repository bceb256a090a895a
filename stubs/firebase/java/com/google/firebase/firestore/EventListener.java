/*
 * Stand-in for the Firestore snapshot listener: it gets a value or an error. The local store only
 * ever passes a value. Not the real SDK.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
