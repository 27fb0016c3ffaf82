// Stands in for okhttp3.ResponseBody (length and source): app.net.ContentBody and app.net.SizedBody.
package app.net;

public abstract class Body {
    public abstract long getContentLength();

    public abstract okio.BufferedSource getContent();
}
