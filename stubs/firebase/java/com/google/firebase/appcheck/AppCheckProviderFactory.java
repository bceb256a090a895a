/*
 * Stand-in for the Firebase App Check provider factory type. The local App Check only records which
 * factory was installed, so the type has no members. Not the real SDK.
 */
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}
