/*
 * Stand-in for a Firebase Auth ID token result: the unsigned local token, its expiry in seconds and
 * its standard claims (sub, iat, exp) only; it never carries licence claims. Not the real SDK.
 */
package com.google.firebase.auth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class GetTokenResult {
    private final String token;
    private final long expirationTimestamp;
    private final Map<String, Object> claims;

    GetTokenResult(String token, String uid, long issuedAtSeconds, long expirationSeconds) {
        this.token = token;
        this.expirationTimestamp = expirationSeconds;
        Map<String, Object> standard = new HashMap<>();
        standard.put("sub", uid);
        standard.put("iat", issuedAtSeconds);
        standard.put("exp", expirationSeconds);
        this.claims = Collections.unmodifiableMap(standard);
    }

    public String getToken() {
        return token;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }

    /** Expiry of the token, in seconds since the epoch. */
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }
}
