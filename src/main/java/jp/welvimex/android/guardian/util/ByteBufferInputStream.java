/*
 * Reads a ByteBuffer's remaining bytes one at a time as an InputStream, returning -1 once none
 * remain.
 */
package jp.welvimex.android.guardian.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * {@link ByteBuffer}をInputStreamにラップする。
 */
final class ByteBufferInputStream extends InputStream
{
	ByteBuffer buffer;

	@Override
	public int read()
	{
		if (buffer.remaining() > 0) {
			return (int)buffer.get() & 0xff;
		} else {
			return -1;
		}
	}
}
