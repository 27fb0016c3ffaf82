// Stands in for a play-services-base GoogleApiManager connection: TaskRunnable types 2 and 3.
package runtime;

public class ManagedConnection {
    public Client client;

    public void resume() {
    }

    // Stands in for Api.Client.
    public static class Client {
        public void disconnect(String reason) {
        }
    }
}
