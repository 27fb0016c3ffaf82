// Stands in for the sing-box core (libbox): service commands the core sends to the app.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop() throws Exception;
    void serviceReload() throws Exception;
    SystemProxyStatus getSystemProxyStatus() throws Exception;
    void setSystemProxyEnabled(boolean enabled) throws Exception;
    void writeDebugMessage(String message);
}
