// Stands in for datatransport EventStoreConfig.
package x0;

public class a_2 {
    public static a_2 f;
    public long a;
    public int e;
}
