// Stands in for the sing-box core (libbox): an iterator of route prefixes.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class RoutePrefixIterator {
    private final Iterator<RoutePrefix> iterator;

    RoutePrefixIterator(List<RoutePrefix> list) { iterator = list.iterator(); }

    public boolean hasNext() { return iterator.hasNext(); }

    public RoutePrefix next() { return iterator.next(); }
}
