// Stands in for datatransport StorageMetrics.
package t0;

public class f {
    public f(long currentCacheSizeBytes, long maxCacheSizeBytes) {
    }
}
