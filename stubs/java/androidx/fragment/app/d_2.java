// Stands in for androidx.fragment DefaultSpecialEffectsController's animation-end runnable: TaskRunnable type 11.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

public class d_2 {
    public ViewGroup a;
    public View b;
    public Info c;

    // Stands in for the AnimationInfo (completeSpecialEffect).
    public static class Info {
        public void e() {
        }
    }
}
