// Stands in for the sing-box core (libbox): the LocalDNSTransport type, no members used.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
}
