// Stands in for androidx.core AutoScrollHelper/ListViewAutoScrollHelper internals (scroll animation state): TaskRunnable type 6.
package autoscroll;

import android.view.View;
import android.widget.ListView;

public class EdgeScroller {
    public boolean running;
    public boolean needsReset;
    public boolean needsCancel;
    public Ramp ramp;
    public View target;
    public ListView listView;

    /**
     * This stub always gives false, whereas AutoScrollHelper decides from the scroller's direction
     * and whether the target can still scroll that way.
     */
    public boolean shouldAnimate() {
        return false;
    }

    // Stands in for AutoScrollHelper.ClampedScroller.
    public static class Ramp {
        public long startTime;
        public long stopTime;
        public long deltaTime;
        public float stopValue;
        public int rampDownDuration;
        public float deltaScale;

        /**
         * This stub always gives 0, whereas ClampedScroller's getValueAt ramps from 0 up to 1
         * after the start and back down after the stop.
         */
        public float valueAt(long time) {
            return 0f;
        }
    }
}
