/*
 * Passes hasNext and next straight to the wrapped Java iterator, so the core walks the interfaces
 * in that iterator's order.
 */
package app.net;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.Iterator;

/** Hands a list of interfaces to the core. */
public final class IteratorWrapper implements NetworkInterfaceIterator {
    public final int kind;
    public final Iterator<NetworkInterface> iterator;

    public IteratorWrapper(int kind, Iterator<NetworkInterface> iterator) {
        this.kind = kind;
        this.iterator = iterator;
    }

    @Override
    public final boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public final NetworkInterface next() {
        // Past the end, this throws just as the wrapped iterator does.
        return iterator.next();
    }
}
