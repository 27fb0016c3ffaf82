package app.core.util;

/** Server time reference tied to the elapsed-realtime clock of one boot. */
public final class ServerClock {

    public long serverMs;
    /**
     * Elapsed realtime restarts at boot, so the time only means something alongside the boot
     * count.
     */
    public long observedElapsed;
    public long deadlineElapsed;
    public int boot = -1;
    public String until = "";

    public final boolean isValidAt(int boot, long nowElapsed) {
        // False before any sync, on another boot, or for a time before the last observation.
        return serverMs > 0 && boot >= 0 && boot == this.boot && nowElapsed >= observedElapsed;
    }
}
