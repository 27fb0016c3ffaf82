// Stands in for a play-services-base GoogleApiManager callback (signed-out path): TaskRunnable type 3.
package binding;

public class ConnectionCallback {
    public Object connection;
}
