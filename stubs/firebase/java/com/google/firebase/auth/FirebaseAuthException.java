/*
 * Stand-in for the base Firebase Auth error. The local sign-in service never raises it; callers
 * only test for its subclass. Not the real SDK.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
