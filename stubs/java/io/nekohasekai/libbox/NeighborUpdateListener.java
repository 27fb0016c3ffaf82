// Stands in for the sing-box core (libbox): the NeighborUpdateListener type, no members used.
package io.nekohasekai.libbox;

public interface NeighborUpdateListener {
}
