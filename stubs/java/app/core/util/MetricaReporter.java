// Stands in for the AppMetrica reporter activation that DeferredTask kind 0 calls (no public AppMetrica member has this shape).
package app.core.util;

public final class MetricaReporter {
    public static void activate(String apiKey) {
    }
}
