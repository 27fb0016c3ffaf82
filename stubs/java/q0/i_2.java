// Stands in for datatransport TransportContext.
package q0;

public class i_2 {
    public String a;
    public byte[] b;
    public Object c;
}
