// Stands in for the sing-box core (libbox): the OverrideOptions type, no members used.
package io.nekohasekai.libbox;

public final class OverrideOptions {
}
