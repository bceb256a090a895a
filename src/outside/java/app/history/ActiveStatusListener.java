/*
 * Reacts to updates of an active flag for a SonioxStreamManager. When the flag matches
 * Boolean.FALSE, the stream is stopped and an error message is reported. Otherwise, an error or
 * any other value reopens the stream when no socket is open or being opened.
 */
package app.history;

import H1.k0_2;

import android.util.Log;

public final class ActiveStatusListener implements s1.f {
    public final SonioxStreamManager session;

    public ActiveStatusListener(SonioxStreamManager session) {
        this.session = session;
    }

    @Override
    public void a(Object value, s1.i_2 error) {
        Object active = null;
        s1.e_2 snapshot = (s1.e_2) value;

        // No flag is read on an error; connect still returns early if an earlier disconnect
        // cleared running.
        if (error != null) {
            if (session.socket == null && !session.connecting) {
                session.connect();
            }
            return;
        }

        if (snapshot != null) {
            x1.j_2 field = s1.g.a("active").a;
            x1.k_2 snapshotInternal = snapshot.c;
            if (snapshotInternal != null) {
                k0_2 data = snapshotInternal.e.e(field);
                if (data != null) {
                    W0.f firestore = new W0.f(snapshot.a);
                    active = firestore.o(data);
                }
            }
            active = (Boolean) s1.e_2.a(active, "active", Boolean.class);
        }

        String assignedBy = (String) session.activeStatusRef.a();
        Log.d("STV_BLOCK", "Firestore active=" + active + " device=" + assignedBy);

        // A device marked inactive is blocked
        if (k2.g.a(active, Boolean.FALSE)) {
            session.disconnect();
            session.errorSink.invoke("המכשיר חסום");
        } else if (session.socket == null && !session.connecting) {
            session.running = true;
            session.connect();
        }
    }
}
