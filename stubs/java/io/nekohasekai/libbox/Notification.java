// Stands in for the sing-box core (libbox): the Notification type, no members used.
package io.nekohasekai.libbox;

public final class Notification {
}
