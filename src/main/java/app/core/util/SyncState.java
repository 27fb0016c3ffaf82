package app.core.util;

/**
 * What the /v1/events reader needs from its job: the store, the job's epoch, the API base, the
 * installation id and the holder of the revision sent on the next connect.
 */
public final class SyncState {
    public final VpnStatusStore events;
    public final long generation;
    public final String profileId;
    public final String source;
    public final String[] snapshotOut;

    public SyncState(VpnStatusStore events, long generation, String profileId, String source, String[] snapshotOut) {
        this.events = events;
        this.generation = generation;
        this.profileId = profileId;
        this.source = source;
        this.snapshotOut = snapshotOut;
    }
}
