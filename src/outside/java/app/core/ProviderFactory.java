/*
 * Supplies an object on each get call. Kind 0 builds a new h_2 from a Context and a name. Any
 * other kind casts its fields to m1.f and m1.a_2 and hands a new z_2 to the runtime's e.b.
 */
package app.core;

import A1.z_2;

import android.content.Context;

// One provider class for several cases, chosen by kind.
public final class ProviderFactory implements D1.b_2 {
    public final int kind;
    public final Object first;
    public final Object second;

    public ProviderFactory(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.first;
                String name = (String) this.second;
                return new h_2(context, name);
            default:
                m1.f component = (m1.f) this.first;
                m1.a_2 runtime = (m1.a_2) this.second;
                return runtime.e.b(new z_2(runtime, component));
        }
    }
}
