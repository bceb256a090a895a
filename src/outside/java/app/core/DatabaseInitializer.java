/*
 * Starts a background task only when there are entries and the device user is unlocked. In either
 * early-return case it only completes a fresh o_2 with null. The storage field wraps a
 * ProviderFactory of kind 0, which builds an h_2 from the context and name.
 */
package app.core;

import A1.w_2;

import B0.j_2;
import B0.o_2;

import android.content.Context;
import android.os.UserManager;

import java.util.Set;
import java.util.concurrent.Executor;

import m1.m_2;

public final class DatabaseInitializer implements d_2, e_2 {
    public final m_2 storage;
    public final Set entries;
    public final Executor executor;
    public final D1.b_2 provider;
    public final Context context;

    public DatabaseInitializer(Context context, String name, Set entries, D1.b_2 provider, Executor executor) {
        this.storage = new m_2(new ProviderFactory(context, 0, name));
        this.entries = entries;
        this.executor = executor;
        this.provider = provider;
        this.context = context;
    }

    public final void a() {
        if (this.entries.size() <= 0) {
            new o_2().f(null);
            return;
        }
        // Nothing is done while the user is still locked.
        if (!this.context.getSystemService(UserManager.class).isUserUnlocked()) {
            new o_2().f(null);
            return;
        }
        // The task receives this object and then runs through j_2 on the supplied executor, with a
        // new o_2.
        w_2 task = new w_2(2, this);
        Executor executor = this.executor;
        n0.o_2.d(executor, "Executor must not be null");
        o_2 result = new o_2();
        executor.execute(new j_2(result, task, 4, false));
    }
}
