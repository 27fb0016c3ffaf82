// Stands in for the datatransport SQLiteEventStore time-window function.
package x0;

public class e {
    public e(long now) {
    }
}
