/*
 * Stand-in for Firebase App Check: it records the installed provider factory and hands out a local
 * opaque token with a one-hour expiry. No attestation takes place. Not the real SDK.
 */
package com.google.firebase.appcheck;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class FirebaseAppCheck {
    private static final FirebaseAppCheck INSTANCE = new FirebaseAppCheck();
    private static final long TOKEN_LIFETIME_MILLIS = 3_600_000L;
    // A cached token this close to its expiry is replaced even without forceRefresh.
    private static final long REFRESH_MARGIN_MILLIS = 300_000L;

    private final SecureRandom random = new SecureRandom();
    private AppCheckProviderFactory providerFactory;
    private AppCheckToken cachedToken;

    private FirebaseAppCheck() {
    }

    public static FirebaseAppCheck getInstance() {
        return INSTANCE;
    }

    /** Records the factory; the local token does not depend on it. */
    public synchronized void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        providerFactory = factory;
    }

    /**
     * Gives the cached token, or a new one when forceRefresh is set or the cached one is near its
     * expiry. The token is 32 random bytes in base64url: no whitespace, 43 characters.
     */
    public synchronized Task<AppCheckToken> getAppCheckToken(boolean forceRefresh) {
        long now = System.currentTimeMillis();
        if (forceRefresh || cachedToken == null
                || cachedToken.expireTimeMillis - now <= REFRESH_MARGIN_MILLIS) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            String token = Base64.encodeToString(
                    bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            cachedToken = new AppCheckToken(token, now + TOKEN_LIFETIME_MILLIS);
        }
        return Tasks.forResult(cachedToken);
    }
}
