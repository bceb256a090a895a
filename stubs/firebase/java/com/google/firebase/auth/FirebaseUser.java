/*
 * Stand-in for a Firebase Auth user: an anonymous local user with a random uid, whose ID token is
 * an unsigned JWT-shaped string made here. Not the real SDK.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public final class FirebaseUser {
    private static final String UID_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final long TOKEN_LIFETIME_SECONDS = 3600L;
    // A cached token this close to its expiry is replaced even without forceRefresh.
    private static final long REFRESH_MARGIN_SECONDS = 300L;

    private final String uid;
    private GetTokenResult cachedToken;

    FirebaseUser() {
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            builder.append(UID_ALPHABET.charAt(random.nextInt(UID_ALPHABET.length())));
        }
        uid = builder.toString();
    }

    public String getUid() {
        return uid;
    }

    /**
     * Gives the cached token, or a new one when forceRefresh is set or the cached one is near its
     * expiry. The token is header.payload. in base64url with an empty signature; the payload holds
     * only sub (the uid), iat and exp.
     */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000L;
        if (forceRefresh || cachedToken == null
                || cachedToken.getExpirationTimestamp() - now <= REFRESH_MARGIN_SECONDS) {
            long expiry = now + TOKEN_LIFETIME_SECONDS;
            String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
            String payload = "{\"sub\":\"" + uid + "\",\"iat\":" + now + ",\"exp\":" + expiry + "}";
            String token = base64Url(header) + "." + base64Url(payload) + ".";
            cachedToken = new GetTokenResult(token, uid, now, expiry);
        }
        return Tasks.forResult(cachedToken);
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(
                text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
