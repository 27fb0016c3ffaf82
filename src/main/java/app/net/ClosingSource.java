/*
 * Forwards reads to a delegate source. Closing it first closes the owning ContentBody's cache
 * snapshot and then the delegate.
 */
package app.net;

import java.io.IOException;

public final class ClosingSource extends okio.ForwardingSource {
    public final ContentBody owner;

    public ClosingSource(okio.Source delegate, ContentBody owner) {
        super(delegate);
        this.owner = owner;
    }

    @Override
    public final void close() throws IOException {
        this.owner.snapshot.close();
        super.close();
    }
}
