// Stands in for datatransport LogSourceMetrics.
package t0;

import java.util.List;

public class e {
    public e(String logSource, List events) {
    }
}
