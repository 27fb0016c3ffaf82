// Stands in for datatransport Encoding.
package n0;

public class c_2 {
    public String a;

    public c_2(String name) {
    }
}
