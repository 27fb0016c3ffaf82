// Stands in for a Play-services pending call type (TaskRunnable's secondary constructor).
package common;

public class PendingCall {
}
