package app.net;

/**
 * A body of known length. Kind 0 means the content is an okio.Buffer, and any other kind means an
 * okio.RealBufferedSource.
 */
public final class SizedBody extends Body {
    public final int kind;
    public final long length;
    public final okio.BufferedSource content;

    public SizedBody(long length, okio.BufferedSource content, int kind) {
        this.kind = kind;
        this.length = length;
        this.content = content;
    }

    @Override
    public final long getContentLength() {
        // Both branches return the stored length, so kind never changes the reported length.
        switch (this.kind) {
            case 0:
                return this.length;
            default:
                return this.length;
        }
    }

    @Override
    public final okio.BufferedSource getContent() {
        // The kind tells which concrete source type the content holds.
        switch (this.kind) {
            case 0:
                // If the kind does not match the content's real type, this cast throws
                // ClassCastException.
                return (okio.Buffer) this.content;
            default:
                return (okio.RealBufferedSource) this.content;
        }
    }
}
