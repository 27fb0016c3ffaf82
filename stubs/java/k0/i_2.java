// Stands in for datatransport Logging.
package k0;

public class i_2 {
    public static void j(String tag, String message, Object arg) {
    }
}
