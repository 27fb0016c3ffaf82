/*
 * Closes a cache entry's body sink and then commits its editor, at most once per ErrorPresenter.
 */
package app.net;

public final class EditSink extends okio.ForwardingSink {
    public final okhttp3.Cache owner;
    public final ErrorPresenter editor;

    public EditSink(okhttp3.Cache owner, ErrorPresenter editor, okio.Sink delegate) {
        super(delegate);
        this.owner = owner;
        this.editor = editor;
    }

    @Override
    public final void close() throws java.io.IOException {
        // Checking and setting closed under the cache lock keeps this and release from both
        // running. A second close returns early.
        synchronized (owner) {
            if (editor.closed) return;
            editor.closed = true;
        }
        super.close();
        ((okhttp3.internal.cache.DiskLruCache.Editor) editor.host).commit();
    }
}
