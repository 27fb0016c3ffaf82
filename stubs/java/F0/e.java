// Stands in for firebase-encoders-proto ProtobufEncoder (r_2's registry).
package F0;

import java.util.Map;

public class e {
    public e(Map encoders, Map valueEncoders, O1.a_2 fallbackEncoder, int kind) {
    }
}
