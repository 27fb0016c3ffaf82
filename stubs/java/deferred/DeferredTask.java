// Stands in for an unidentified SDK task (not app.core.util.DeferredTask): CallbackRunnable type 5.
package deferred;

public class DeferredTask {
    public static void runTask(DeferredTask task) {
    }
}
