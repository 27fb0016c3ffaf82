// Stands in for the sing-box core (libbox): the ConnectionOwner type, no members used.
package io.nekohasekai.libbox;

public interface ConnectionOwner {
}
