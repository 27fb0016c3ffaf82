// Stands in for the sing-box core (libbox): an iterator of network interfaces.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
