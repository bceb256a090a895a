/*
 * Implements the s1.f event callback three ways, chosen by kind, with primary and secondary
 * holding the objects each kind casts on every call. Kind 0 reads an "active" field from a
 * document snapshot and writes one of two status texts, each ending with the device code, into a
 * TextView. Kind 1 turns a raw view snapshot for one document key into an s1.e_2 and passes that,
 * or the error, to a wrapped listener. Kind 2 calls a on the result of u0.d_2.a(registration.a),
 * then completes the source with the snapshot or with an offline error.
 */
package app.history;

import H1.k0_2;

import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.concurrent.ExecutionException;

public final class FirestoreListener implements s1.f {
    public final int kind;
    public final Object primary;
    public final Object secondary;

    @Override
    public final void a(Object obj, s1.i_2 error) {
        switch (this.kind) {
            case 0: {
                TextView textView = (TextView) this.primary;
                String deviceCode = (String) this.secondary;
                s1.e_2 snapshot = (s1.e_2) obj;
                // active stays null when the snapshot, its document or the field is missing, and
                // the check below treats that the same as true.
                Object active = null;
                if (snapshot != null) {
                    x1.j_2 field = s1.g.a("active").a;
                    x1.k_2 document = snapshot.c;
                    if (document != null) {
                        k0_2 value = document.e.e(field);
                        if (value != null) {
                            active = new W0.f(snapshot.a).o(value);
                        }
                    }
                    active = (Boolean) s1.e_2.a(active, "active", Boolean.class);
                }
                // Only an explicit FALSE selects the first text; null and true both fall to the
                // second. Both texts end with deviceCode.
                if (k2.g.a(active, Boolean.FALSE)) {
                    textView.setText("\u05de\u05e6\u05d1 \u05d4\u05e9\u05d9\u05e8\u05d5\u05ea: \u05d7\u05e1\u05d5\u05dd\n\u05e7\u05d5\u05d3 \u05d4\u05de\u05db\u05e9\u05d9\u05e8: ".concat(deviceCode));
                    return;
                } else {
                    textView.setText("\u05de\u05e6\u05d1 \u05d4\u05e9\u05d9\u05e8\u05d5\u05ea: \u05e4\u05e2\u05d9\u05dc\n\u05e7\u05d5\u05d3 \u05d4\u05de\u05db\u05e9\u05d9\u05e8: ".concat(deviceCode));
                    return;
                }
            }
            case 1: {
                s1.d_2 reference = (s1.d_2) this.primary;
                x1.h_2 key = reference.a_3;
                s1.f listener = (s1.f) this.secondary;
                u1.D_2 viewSnapshot = (u1.D_2) obj;
                // An error ends the call here: the wrapped listener gets null with the error, and
                // no snapshot is built.
                if (error != null) {
                    listener.a(null, error);
                    return;
                }
                // These calls pass conditions with their messages: a value must be present, and at
                // most one document may come back for a document query.
                H1.u_2.s(viewSnapshot != null, "Got event without value or error set");
                H1.u_2.s(viewSnapshot.b.g.size() <= 1, "Too many documents returned on a document query");
                x1.k_2 document = (x1.k_2) viewSnapshot.b.g.g(key);
                s1.e_2 result;
                if (document != null) {
                    x1.h_2 documentKey = document.a;
                    o1.d_2 mutatedKeys = viewSnapshot.f;
                    // hasPendingWrites is derived from the view snapshot's f field for this
                    // document's key, and fromCache is copied from viewSnapshot.e.
                    boolean hasPendingWrites = mutatedKeys.g.f(documentKey);
                    FirebaseFirestore firebaseFirestore = reference.b;
                    boolean fromCache = viewSnapshot.e;
                    result = new s1.e_2(firebaseFirestore, document.a, document, fromCache, hasPendingWrites);
                } else {
                    // A missing document still yields a snapshot, with the queried key, no
                    // document and hasPendingWrites false, so the listener can tell absence apart
                    // from an error.
                    result = new s1.e_2(reference.b, key, null, viewSnapshot.e, false);
                }
                listener.a(result, null);
                return;
            }
            default: {
                B0.g source = (B0.g) this.primary;
                B0.g registration = (B0.g) this.secondary;
                s1.e_2 snapshot = (s1.e_2) obj;
                if (error != null) {
                    source.a(error);
                    return;
                }
                try {
                    ((s1.c) u0.d_2.a(registration.a)).a();
                    // A snapshot with a document is delivered as is; one without a document is
                    // delivered only when snapshot.d.b is false, otherwise the source gets an
                    // UNAVAILABLE error with the offline message.
                    if (snapshot.c != null) {
                        source.b(snapshot);
                        return;
                    }
                    if (snapshot.d.b) {
                        source.a(new s1.i_2("Failed to get document because the client is offline.", s1.h_2.UNAVAILABLE));
                        return;
                    } else {
                        source.b(snapshot);
                        return;
                    }
                } catch (ExecutionException e) {
                    throw new AssertionError("INTERNAL ASSERTION FAILED: Failed to register a listener for a single document", e);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before rethrowing, so code up the stack can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new AssertionError("INTERNAL ASSERTION FAILED: Failed to register a listener for a single document", e);
                }
            }
        }
    }

    public FirestoreListener(Object primary, int kind, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }
}
