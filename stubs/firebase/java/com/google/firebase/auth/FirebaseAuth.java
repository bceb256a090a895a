/*
 * Stand-in for Firebase Auth: a local sign-in service with one anonymous user per process, made by
 * signInAnonymously(). There is no server and no account beyond that user. Not the real SDK.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null before signInAnonymously() has run. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Creates the anonymous user on first use and keeps it; later calls return the same user. */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser();
        }
        return Tasks.forResult(new AuthResult());
    }
}
