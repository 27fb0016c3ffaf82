// Stands in for the sing-box core (libbox): the BridgeOptions type, no members used.
package io.nekohasekai.libbox;

public final class BridgeOptions {
}
