/*
 * Stops the VPN and, if asked, starts a "klyk-disconnect" thread to send the pending disconnect
 * without blocking. It then calls stopSelfResult, so the service stops only if startId is still
 * its latest start request.
 */
package app.core.util;

import app.norlanor.KlykVpnService;

public final class StopServiceTask implements Runnable {
    public final KlykVpnService service;
    public final boolean disconnect;
    public final int startId;

    public StopServiceTask(KlykVpnService service, boolean disconnect, int startId) {
        this.service = service;
        this.disconnect = disconnect;
        this.startId = startId;
    }

    @Override
    public final void run() {

        service.stopVpn();

        if (disconnect) {
            new Thread(new ServiceActionTask(service, 2), "klyk-disconnect").start();
        }

        service.stopSelfResult(startId);
    }
}
