// Stands in for an obfuscated androidx.fragment FragmentManager (execPendingActions): TaskRunnable type 13.
package androidx.fragment.app;

public class D_2 {
    public void w(boolean allowStateLoss) {
    }
}
