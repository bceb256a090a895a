/*
 * A ProxySelector that connects directly to any non-null URI by returning a one-item list holding
 * Proxy.NO_PROXY, and rejects null with IllegalArgumentException. Connection failures are ignored,
 * and INSTANCE holds a ready-made instance.
 */
package app.net;

import app.util.CollectionUtils;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class NoProxySelector extends ProxySelector {
    public static final NoProxySelector INSTANCE = new NoProxySelector();

    @Override 
    public final void connectFailed(URI uri, SocketAddress socketAddress, IOException exception) {
    }

    @Override 
    public final List select(URI uri) {
        if (uri != null) {
            return CollectionUtils.listOf(Proxy.NO_PROXY);
        }
        throw new IllegalArgumentException("uri must not be null");
    }
}
