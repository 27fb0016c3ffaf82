// Stands in for com.google.android.gms.common.ConnectionResult: TaskRunnable type 4.
package status;

public class ConnectionStatus {
    public ConnectionStatus(int code) {
    }
}
