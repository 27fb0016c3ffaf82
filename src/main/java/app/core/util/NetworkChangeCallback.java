/*
 * Forwards every connectivity callback it overrides (network available, lost, capabilities changed
 * or link properties changed) to updateDefaultInterface on the service. None of the callback
 * arguments are passed on, so each event only triggers a new call that carries no details of which
 * network changed or how.
 */
package app.core.util;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.norlanor.KlykVpnService;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final KlykVpnService service;

    public NetworkChangeCallback(KlykVpnService service) {
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        service.updateDefaultInterface();
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        service.updateDefaultInterface();
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        service.updateDefaultInterface();
    }

    @Override
    public final void onLost(Network network) {
        service.updateDefaultInterface();
    }
}
