// Stands in for datatransport TimeWindow.
package t0;

public class g_2 {
}
