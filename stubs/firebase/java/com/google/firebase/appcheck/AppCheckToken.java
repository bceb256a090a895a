/*
 * Stand-in for a Firebase App Check token: a local opaque string and its expiry. Not the real SDK.
 */
package com.google.firebase.appcheck;

public final class AppCheckToken {
    private final String token;
    final long expireTimeMillis;

    AppCheckToken(String token, long expireTimeMillis) {
        this.token = token;
        this.expireTimeMillis = expireTimeMillis;
    }

    public String getToken() {
        return token;
    }
}
