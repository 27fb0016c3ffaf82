// Stands in for the sing-box core (libbox): the ShellSession type, no members used.
package io.nekohasekai.libbox;

public interface ShellSession {
}
