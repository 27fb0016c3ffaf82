// Stands in for the sing-box core (libbox): the BridgeSession type, no members used.
package io.nekohasekai.libbox;

public interface BridgeSession {
}
