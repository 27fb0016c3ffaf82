// Stands in for a play-services-base internal that reports connection failures: TaskRunnable type 4.
package runtime;

import status.ConnectionStatus;

public class ConnectionTracker {
    public Listener listener;

    // Stands in for the connection-failed listener.
    public static class Listener {
        public void onFailure(ConnectionStatus status) {
        }
    }
}
