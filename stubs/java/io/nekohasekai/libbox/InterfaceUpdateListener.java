// Stands in for the sing-box core (libbox): receives default-interface changes from the platform.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained);
}
