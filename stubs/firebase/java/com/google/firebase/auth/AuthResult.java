/*
 * Stand-in for the Firebase Auth sign-in result. Callers only wait for its task to succeed, so it
 * carries nothing. Not the real SDK.
 */
package com.google.firebase.auth;

public final class AuthResult {
    AuthResult() {
    }
}
