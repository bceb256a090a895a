/*
 * Stand-in for a Firestore listener registration: remove() stops further deliveries. Not the real
 * SDK.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
