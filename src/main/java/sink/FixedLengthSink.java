/*
 * Forwards request body bytes to the codec's buffered sink with no framing and no terminator, so
 * the body ends when the caller stops writing and closes. Once closed, writes throw, and flush and
 * close do nothing.
 */
package sink;

import okhttp3.internal.Util;

import http.Http1Codec;

import okio.ForwardingTimeout;
import okio.RealBufferedSink;
import okio.Sink;
import okio.Buffer;
import okio.Timeout;

// Request body sink that passes bytes straight through to the connection.
public final class FixedLengthSink implements Sink {

	public final Http1Codec codec;
	public boolean closed;
	public final ForwardingTimeout timeout;

	public FixedLengthSink(Http1Codec connection) {
		super();
		this.codec = connection;
		this.timeout = new ForwardingTimeout(((RealBufferedSink) this.codec.sink).sink.timeout());
	}

	@Override
	public void write(Buffer source, long byteCount) {
		if(this.closed) {
			throw new IllegalStateException("closed");
		}
		long size = source.size();
		byte[] empty = Util.EMPTY_BYTE_ARRAY;
		// Rejects a negative byteCount or one larger than source holds; for example, size 10 with
		// byteCount 12 throws ArrayIndexOutOfBoundsException before anything is written.
		if((byteCount | 0) < 0 || 0 > size || size - 0 < byteCount) {
			throw new ArrayIndexOutOfBoundsException();
		}
		((RealBufferedSink) this.codec.sink).write(source, byteCount);
	}

	@Override
	public void flush() {
		if(this.closed) {
			return;
		}
		((RealBufferedSink) this.codec.sink).flush();
	}

	@Override
	public void close() {
		if(this.closed) {
			return;
		}
		// Unlike the chunked form, close writes nothing; it only releases the timeout and sets
		// codec state 3.
		this.closed = true;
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
