// Stands in for datatransport EncodedPayload.
package q0;

public class k_2 {
    public n0.c_2 a;
    public byte[] b;

    public k_2(n0.c_2 encoding, byte[] bytes) {
    }
}
