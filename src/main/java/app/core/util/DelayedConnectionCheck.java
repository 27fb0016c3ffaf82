/*
 * When run, gives up if the service is stopping or its epoch no longer matches the generation
 * captured at creation. Otherwise it stores a DeferredTask for that generation in pendingRecovery
 * and posts it on the service handler after delayMillis.
 */
package app.core.util;

import app.norlanor.KlykVpnService;

public final class DelayedConnectionCheck implements Runnable {
    public final KlykVpnService service;
    public final long generation;
    public final long delayMillis;

    public DelayedConnectionCheck(KlykVpnService service, long generation, long delayMillis) {
        this.service = service;
        this.generation = generation;
        this.delayMillis = delayMillis;
    }

    @Override
    public final void run() {

        if (service.stopping || generation != service.epoch.get()) return;

        DeferredTask recoveryRunnable = new DeferredTask(service, generation, 2);
        service.pendingRecovery = recoveryRunnable;
        service.handler.postDelayed(recoveryRunnable, delayMillis);
    }
}
