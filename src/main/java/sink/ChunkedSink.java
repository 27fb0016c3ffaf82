/*
 * Frames each write as one chunk on the codec's buffered sink and ends the body on close. The
 * timeout wraps the underlying sink's own, so deadlines set here apply to the connection until
 * close detaches them.
 */
package sink;

import http.Http1Codec;

import okio.ForwardingTimeout;
import okio.RealBufferedSink;
import okio.Sink;
import okio.Buffer;
import okio.Timeout;

// Request body sink that writes HTTP/1 chunked transfer encoding.
public final class ChunkedSink implements Sink {

	public final Http1Codec codec;
	public boolean closed;
	public final ForwardingTimeout timeout;

	public ChunkedSink(Http1Codec connection) {
		super();
		this.codec = connection;
		this.timeout = new ForwardingTimeout(((RealBufferedSink) this.codec.sink).sink.timeout());
	}

	@Override
	public void write(Buffer source, long byteCount) {
		if(this.closed) {
			throw new IllegalStateException("closed");
		}
		else if(byteCount != 0) {
			Http1Codec codec = this.codec;
			RealBufferedSink out = (RealBufferedSink) codec.sink;
			if(out.closed) {
				throw new IllegalStateException("closed");
			}
			// Chunk header: size in hex.
			out.bufferField.writeHexadecimalUnsignedLong(byteCount);
			// The hex went straight into the buffer, bypassing the sink's own emit, so full
			// segments are pushed here.
			out.emitCompleteSegments();
			RealBufferedSink bufferedSink = (RealBufferedSink) codec.sink;
			bufferedSink.writeUtf8("\r\n");
			bufferedSink.write(source, byteCount);
			bufferedSink.writeUtf8("\r\n");
		}
	}

	@Override
	public synchronized void flush() {
		if(this.closed) {
			return;
		}
		((RealBufferedSink) this.codec.sink).flush();
	}

	@Override
	public synchronized void close() {
		if(this.closed) {
			return;
		}
		this.closed = true;
		((RealBufferedSink) this.codec.sink).writeUtf8("0\r\n\r\n");
		// Detach the timeout from the underlying sink.
		Timeout previous = this.timeout.delegate();
		this.timeout.setDelegate(Timeout.NONE);
		previous.clearTimeout();
		previous.clearDeadline();
		this.codec.state = 3;
	}

	@Override
	public Timeout timeout() {
		return this.timeout;
	}

}
