/*
 * Returns true once the start attempt it was made for should be abandoned, meaning the service is
 * stopping or its epoch has moved past the captured generation. TunnelStartTask passes it to the
 * proxy health check.
 */
package app.core.util;

import app.norlanor.KlykVpnService;

import java.util.function.BooleanSupplier;

public final class ServiceGenerationCheck implements BooleanSupplier {
    public final KlykVpnService service;
    public final long generation;

    public ServiceGenerationCheck(KlykVpnService service, long generation) {
        this.service = service;
        this.generation = generation;
    }

    @Override
    public final boolean getAsBoolean() {
        return service.stopping || generation != service.epoch.get();
    }
}
