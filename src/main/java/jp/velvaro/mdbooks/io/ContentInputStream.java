/*
 * Adapts a markable InputStream to ContentStream's random-access reads by marking its start once.
 * Every call then resets to that mark and skips forward to the requested offset. length() is the
 * count available from the start, and the listener is never notified.
 */
package jp.velvaro.mdbooks.io;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

class ContentInputStream extends AbstractContentStream {
	private InputStream stream;

	public ContentInputStream(InputStream stream) {
		this.stream = stream;
		stream.mark(0);
	}

	@Override
	public long length() throws IOException {
		synchronized (this) {
			if (stream == null) throw new ClosedChannelException();
			stream.reset();
			return stream.available();
		}
	}

	@Override
	public int read(ByteBuffer buffer, long offset) throws IOException {
		synchronized (this) {
			if (stream == null) throw new ClosedChannelException();
			stream.reset();
			stream.skip(offset);
			// Needs an array-backed ByteBuffer; bytes land at its position, which then advances by
			// the count read.
			int read = stream.read(buffer.array(), buffer.position(), buffer.remaining());
			((Buffer) buffer).position(buffer.position() + read);
			return read;
		}
	}

	@Override
	public void close() {
		synchronized (this) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Log.d("ContentInputStream", "close", e);
				} finally {
					stream = null;
				}
			}
		}
	}
}
