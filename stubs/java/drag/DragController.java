// Stands in for androidx.customview ViewDragHelper (package-private setDragState): TaskRunnable type 7.
package drag;

public class DragController {
    public void setDragState(int state) {
    }
}
