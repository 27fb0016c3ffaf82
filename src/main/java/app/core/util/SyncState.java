package app.core.util;

/**
 * What the /v1/events reader needs from its job: the store, the job's epoch, the API base, the
 * installation id and the holder of the revision sent on the next connect.
 */
public final class SyncState {
    public final VpnStatusStore store;
    public final long generation;
    public final String apiBase;
    public final String clientId;
    public final String[] revision;

    public SyncState(VpnStatusStore store, long generation, String apiBase, String clientId, String[] revision) {
        this.store = store;
        this.generation = generation;
        this.apiBase = apiBase;
        this.clientId = clientId;
        this.revision = revision;
    }
}
