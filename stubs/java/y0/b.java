// Stands in for datatransport SQLiteEventStore.Function.
package y0;

public interface b {
    Object apply(Object value);
}
