// Stands in for datatransport GlobalMetrics.
package t0;

public class b {
    public b(f storageMetrics) {
    }
}
