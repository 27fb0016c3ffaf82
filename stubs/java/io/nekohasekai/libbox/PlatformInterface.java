// Stands in for the sing-box core (libbox): what the core asks of the platform.
package io.nekohasekai.libbox;

/**
 * Lists the calls the core makes into the app; of these, CommandServer here uses only openTun,
 * getInterfaces and starting and closing the default-interface monitor.
 */
public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void autoDetectInterfaceControl(int fd) throws Exception;
    boolean usePlatformAutoDetectInterfaceControl();
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    void clearDNSCache();
    WIFIState readWIFIState();
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;
    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;
    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;
    void registerMyInterface(String name);
    PlatformUser lookupUser(String username) throws Exception;
    boolean usePlatformBridge();
    BridgeSession createBridge(BridgeOptions options) throws Exception;
    void sendNotification(Notification notification) throws Exception;
    void cancelNotification(String tag, int id) throws Exception;
    boolean usePlatformShell();
    void checkPlatformShell() throws Exception;
    ShellSession openShellSession(PlatformUser user, String program, StringIterator arguments, String directory, int width, int height) throws Exception;
    int connectSSHAgent() throws Exception;
    String lookupSFTPServer() throws Exception;
    String readSystemSSHHostKey() throws Exception;
    LocalDNSTransport localDNSTransport();
    String tailscaleHostname();
    void triggerNativeCrash() throws Exception;
}
