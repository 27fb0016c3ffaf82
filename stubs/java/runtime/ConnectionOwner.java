// Stands in for a Play-services connection owner type (TaskRunnable's secondary constructor).
package runtime;

public class ConnectionOwner {
}
