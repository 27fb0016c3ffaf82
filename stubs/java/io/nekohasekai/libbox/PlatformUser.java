// Stands in for the sing-box core (libbox): the PlatformUser type, no members used.
package io.nekohasekai.libbox;

public interface PlatformUser {
}
