// Stands in for the sing-box core (libbox): the Wi-Fi state handed to the core.
package io.nekohasekai.libbox;

public final class WIFIState {
    public final String ssid, bssid;

    public WIFIState(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
