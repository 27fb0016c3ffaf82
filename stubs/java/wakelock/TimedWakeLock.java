// Stands in for com.google.android.gms.stats.WakeLock: TaskRunnable type 9.
package wakelock;

public class TimedWakeLock {
    public Object lock;
    public Object tag;
    public int holdCount;

    public boolean isHeld() {
        return false;
    }

    public void release() {
    }

    public void releaseFully() {
    }
}
