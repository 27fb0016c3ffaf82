// Stands in for datatransport DefaultScheduler.
package v0;

public class a_2 {
    public Object d;
    public WorkScheduler a;

    // Stands in for datatransport WorkScheduler.
    public static class WorkScheduler {
        public void a(q0.i_2 transportContext, int attemptNumber, boolean force) {
        }
    }
}
