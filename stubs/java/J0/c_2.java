// Stands in for the datatransport EventInternal.Builder.
package J0;

import java.util.Map;

public class c_2 {
    public q0.k_2 a;
    public Long b_2;
    public String c;
    public Long d;
    public Map e;
    public Integer f_2;

    public q0.h_2 c() {
        return null;
    }
}
