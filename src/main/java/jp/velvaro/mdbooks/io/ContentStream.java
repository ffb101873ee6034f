/*
 * Contract for positioned reads from a book file. length reports the current size, read copies
 * bytes from an absolute offset, and a Listener hears when the stream has been extended.
 */
package jp.velvaro.mdbooks.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Random-access source of a book file; it may still grow while the file downloads.
 */
public interface ContentStream {
	interface Listener {
		void onStreamExtended();
	}

	void setListener(Listener listener);

	long length() throws IOException;

	/**
	 * Fills the buffer from its position with the bytes at offset and advances the position.
	 *
	 * @return the number of bytes read
	 */
	int read(ByteBuffer buffer, long offset) throws IOException;

	void close();
}
