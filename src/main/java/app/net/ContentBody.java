/*
 * Exposes a cache snapshot's body stream together with a length parsed from a stored header
 * string. The stream is buffered and wrapped so that closing it also closes the snapshot.
 */
package app.net;

public final class ContentBody extends Body {
    public final cache.Snapshot snapshot;
    public final String contentLength;
    public final okio.RealBufferedSource body;

    public ContentBody(cache.Snapshot snapshot, String contentLength) {
        this.snapshot = snapshot;
        this.contentLength = contentLength;
        // Source index 1 of the snapshot is read as the body, and ClosingSource ties its close to
        // the snapshot.
        okio.Source source = snapshot.sources.get(1);
        this.body = (okio.RealBufferedSource) okio.Okio.buffer(new ClosingSource(source, this));
    }

    @Override
    public final long getContentLength() {
        // Stays -1 when the string is null or cannot be parsed: "512" gives 512, and "abc" gives
        // -1.
        long result = -1;
        String value = this.contentLength;
        if (value != null) {
            byte[] bytes = okhttp3.internal.Util.EMPTY_BYTE_ARRAY;
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    @Override
    public final okio.BufferedSource getContent() {
        return this.body;
    }
}
