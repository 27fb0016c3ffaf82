// Stands in for datatransport PersistedEvent.
package x0;

public class b {
    public b(long id, q0.i_2 transportContext, q0.h_2 event) {
    }
}
