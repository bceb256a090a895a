/*
 * Stand-in for the Firebase Auth error of a disabled or deleted user. The local sign-in service
 * never raises it; callers only test for it. Not the real SDK.
 */
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
