// Stands in for the sing-box core (libbox): an iterator of strings.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
