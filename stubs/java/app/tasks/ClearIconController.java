// Stands in for Material ClearTextEndIconDelegate (package-private): CallbackRunnable type 0.
package app.tasks;

public class ClearIconController {
    public void animateIcon(boolean show) {
    }
}
