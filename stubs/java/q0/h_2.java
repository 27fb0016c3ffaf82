// Stands in for datatransport EventInternal.
package q0;

import java.util.Map;

public class h_2 {
    public String a;
    public Integer b;
    public k_2 c;
    public long d;
    public long e;
    public Map f;
}
