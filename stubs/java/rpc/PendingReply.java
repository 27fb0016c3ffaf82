// Stands in for a Play-services TaskCompletionSource (cloud-messaging Rpc timeout): TaskRunnable type 1.
package rpc;

import java.io.IOException;

public class PendingReply {
    public boolean tryFail(IOException e) {
        return false;
    }
}
