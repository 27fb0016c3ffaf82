// Stands in for Material BottomSheetBehavior.StateSettlingTracker: TaskRunnable type 16.
package runtime;

public class SettleTask {
    public boolean posted;
    public Object behavior;
}
