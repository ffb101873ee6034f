/*
 * Presents the bytes from offset to offset+length of a ContentStream as an InputStream with its
 * own cursor. Each read becomes a positional read at offset plus position, so several ranges can
 * share one stream. Mark and reset only save and restore that cursor.
 */
package jp.velvaro.mdbooks.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

class RangeInputStream extends InputStream {
	private ContentStream stream;
	private long offset;
	private long length;
	private long position;
	private long markPosition = -1;

	public RangeInputStream(ContentStream stream, long offset, long length) {
		this.stream = stream;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public int available() throws IOException {
		return (int) (length - position);
	}

	@Override
	public void close() throws IOException {
		// Only the cursor and mark are reset; the underlying ContentStream stays open for its
		// owner to close.
		position = 0;
		markPosition = -1;
	}

	@Override
	public void mark(int readlimit) {
		markPosition = position;
	}

	@Override
	public int read() throws IOException {
		if (available() == 0) return -1;
		byte[] b = new byte[1];
		read(b, 0, b.length);
		return b[0] & 0xff;
	}

	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException {
		if (offset < 0 || length < 0 || offset + length > bytes.length) {
			throw new IndexOutOfBoundsException();
		}

		int available = available();
		if (available == 0) return -1;
		if (length == 0) return 0;

		ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, Math.min(length, available));
		// For example, offset 100 and position 30 read from absolute byte 130.
		int read = stream.read(buffer, this.offset + position);

		position += read;
		return read;
	}

	@Override
	public synchronized void reset() throws IOException {
		if (markPosition >= 0) {
			position = markPosition;
		} else {
			throw new IOException();
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		// Clamped to the bytes left, so at length 50 and position 30 at most 20 bytes are skipped.
		long skipCount = Math.min(byteCount, available());
		position += skipCount;
		return skipCount;
	}
}
