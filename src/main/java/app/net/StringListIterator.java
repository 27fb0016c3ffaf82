package app.net;

import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;
import java.util.List;

/** Hands a list of strings (addresses, DNS servers, gateways) to the core. */
public final class StringListIterator implements StringIterator {
    public final Iterator<String> iterator;

    public StringListIterator(List<String> list) {
        iterator = list.iterator();
    }

    @Override
    public final boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public final String next() {
        return iterator.next();
    }
}
