package io.appmetrica.analytics.impl;

import app.core.util.ServiceActionTask;
import app.norlanor.FlowActivity;
import app.norlanor.KlykVpnService;

/**
 * Kind 1: the onboarding button; the intro slide moves on to the second slide, the second slide
 * completes onboarding. Kind 2: the service stop after a revoked VPN permission; it sends the
 * pending disconnect on its own thread when flag is set.
 */
public final class NextOrStopTask implements Runnable {
    public final Object owner;
    public final boolean flag;
    public final int kind;

    public NextOrStopTask(Object owner, boolean flag, int kind) {
        this.owner = owner;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            FlowActivity activity = (FlowActivity) owner;
            if (flag) {
                activity.slide = 1;
                activity.buildPage();
            } else {
                activity.completeOnboarding(false);
            }
            return;
        }
        KlykVpnService service = (KlykVpnService) owner;
        service.stopVpn();
        if (flag) {
            new Thread(new ServiceActionTask(service, 2), "klyk-disconnect").start();
        }
        service.stopSelf();
    }
}
