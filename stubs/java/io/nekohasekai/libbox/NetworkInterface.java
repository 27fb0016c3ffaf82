// Stands in for the sing-box core (libbox): one network interface reported by the platform.
package io.nekohasekai.libbox;

/**
 * Holds what the platform reports about one interface; each setter only stores its value.
 */
public final class NetworkInterface {
    public String name;
    public int index, mtu, type, flags;
    public boolean metered;
    public StringIterator addresses, dnsServer, gateway;

    public void setName(String v) { name = v; }
    public void setIndex(int v) { index = v; }
    public void setMTU(int v) { mtu = v; }
    public void setType(int v) { type = v; }
    public void setFlags(int v) { flags = v; }
    public void setMetered(boolean v) { metered = v; }
    public void setAddresses(StringIterator v) { addresses = v; }
    public void setDNSServer(StringIterator v) { dnsServer = v; }
    public void setGateway(StringIterator v) { gateway = v; }
}
