// Stands in for datatransport PriorityMapping.
package A0;

public class a_2 {
    public static int a(Object priority) {
        return 0;
    }
}
