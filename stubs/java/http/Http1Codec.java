// Stands in for okhttp3.internal.http1.Http1ExchangeCodec's private sink and state: sink.ChunkedSink and sink.FixedLengthSink.
package http;

public class Http1Codec {
    public Object sink;
    public int state;
}
