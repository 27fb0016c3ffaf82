// Stands in for datatransport LogEventDropped.
package t0;

public class d_2 {
    public d_2(long count, c_2 reason) {
    }
}
