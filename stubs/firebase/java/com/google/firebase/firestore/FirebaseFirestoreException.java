/*
 * Stand-in for the Firestore error type. The local document store never raises it; callers only
 * name it in listener signatures. Not the real SDK.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
