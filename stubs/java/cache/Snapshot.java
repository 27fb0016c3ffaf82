// Stands in for okhttp3.internal.cache.DiskLruCache.Snapshot: app.net.ContentBody.
package cache;

import java.util.List;

import okio.Source;

public class Snapshot {
    public List<Source> sources;

    public void close() {
    }
}
