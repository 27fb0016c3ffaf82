// Stands in for datatransport ClientMetrics.
package t0;

import java.util.List;

public class a_2 {
    public a_2(g_2 window, List logSourceMetrics, b globalMetrics, String appNamespace) {
    }
}
