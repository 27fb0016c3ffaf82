// Stands in for the sing-box core (libbox): the SystemProxyStatus type, no members used.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
}
