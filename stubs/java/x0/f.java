// Stands in for datatransport SynchronizationGuard.CriticalSection.
package x0;

public interface f {
    Object execute();
}
