/*
 * Runs one of three service actions chosen by actionType: 0 stops the VPN, 1 stops the VPN and the
 * service, and any other value sends the pending disconnect through a new ApiClient.
 */
package app.core.util;

import app.norlanor.KlykVpnService;

import settings.AppSettings;

public final class ServiceActionTask implements Runnable {
    public final int actionType;
    public final KlykVpnService service;

    public ServiceActionTask(KlykVpnService service, int actionType) {
        this.actionType = actionType;
        this.service = service;
    }

    @Override
    public final void run() {

        switch (actionType) {
            case 0:
                service.stopVpn();
                break;
            case 1:
                service.stopVpn();
                service.stopSelf();
                break;
            default:
                try {
                    // This call does network I/O; StopServiceTask runs it on its own thread.
                    // Failures are ignored, and disconnectPending keeps its marker when the call
                    // fails with anything but 401.
                    new ApiClient(new AppSettings(service, 25)).disconnectPending();
                } catch (Exception ignored) {}
                break;
        }
    }
}
