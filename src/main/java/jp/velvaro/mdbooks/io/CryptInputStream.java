/*
 * Decrypts an AES/CBC stream on the fly and exposes the plaintext without its trailing padding.
 * read() decrypts whole blocks into the caller's array and keeps a partial block in blockBuffer.
 * skip() and reset() go through seek(), which rebuilds the CBC state at the new position. Both
 * computing the size and seeking rely on the wrapped stream's reset() returning to the start
 * marked in the constructor.
 */
package jp.velvaro.mdbooks.io;

import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

class CryptInputStream extends FilterInputStream {
	private final Cipher cipher;
	/**
	 * Plaintext length; it stays 0 if it could not be computed, so the stream then reads as empty.
	 */
	private int size;
	private int position;
	private int markPosition = -1;
	/**
	 * Holds one decrypted block; its position is the next unread byte, and a limit of 0 means no
	 * block is held.
	 */
	private ByteBuffer blockBuffer;

	protected CryptInputStream(InputStream in, Cipher cipher) {
		super(in);
		this.cipher = cipher;
		blockBuffer = ByteBuffer.allocate(cipher.getBlockSize());
		((Buffer) blockBuffer).limit(0);

		try {
			in.mark(0);
			computeSize();
		} catch (IOException e) {
			Log.d("CryptInputStream", "CryptInputStream", e);
		}
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public int available() throws IOException {
		return size - position;
	}

	@Override
	public void close() throws IOException {
		super.close();
		blockBuffer = null;
		size = 0;
		position = 0;
		markPosition = -1;
	}

	@Override
	public synchronized void mark(int readlimit) {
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
		if (blockBuffer.hasRemaining()) {
			int remaining = Math.min(buffer.remaining(), blockBuffer.remaining());
			buffer.put(blockBuffer.array(), blockBuffer.position(), remaining);
			((Buffer) blockBuffer).position(blockBuffer.position() + remaining);
		}

		if (buffer.hasRemaining()) {
			try {
				int blockSize = cipher.getBlockSize();
				// Takes whole blocks only: with 16-byte AES blocks a request for 37 bytes becomes
				// 32, and the 5-byte tail comes from an extra block decrypted below.
				int remaining = buffer.remaining() & ~(blockSize - 1);

				ByteBuffer temp = buffer.duplicate();
				((Buffer) temp).limit(temp.position() + remaining);
				int read = in.read(temp.array(), temp.position(), temp.remaining());
				((Buffer) temp).limit(temp.position() + read);

				cipher.update(temp, buffer);
				((Buffer) blockBuffer).clear();

				if (read >= remaining) {
					if (buffer.hasRemaining()) {
						in.read(blockBuffer.array(), blockBuffer.position(), blockBuffer.capacity());
						cipher.update(ByteBuffer.wrap(blockBuffer.array()), ByteBuffer.wrap(blockBuffer.array()));
						int remaining2 = buffer.remaining();
						buffer.put(blockBuffer.array(), blockBuffer.position(), remaining2);
						((Buffer) blockBuffer).position(blockBuffer.position() + remaining2);
					} else {
						// The request ended on a block boundary, so a copy of the last plaintext
						// block is kept, fully consumed, and seek() can move back into it without
						// rereading.
						blockBuffer.put(buffer.array(), buffer.position() - blockSize, blockSize);
					}
				}
			} catch (ShortBufferException e) {
				Log.d("CryptInputStream", "read", e);
			}
		}

		int progress = buffer.position() - offset;
		position += progress;
		return progress;
	}

	@Override
	public synchronized void reset() throws IOException {
		if (markPosition >= 0) {
			seek(markPosition);
		} else {
			throw new IOException();
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		long skipCount = Math.min(byteCount, available());
		seek((int) (position + skipCount));
		return skipCount;
	}

	private void seek(int newPosition) throws IOException {
		int blockSize = cipher.getBlockSize();
		// The same block is already held when the block indexes match. For example, position 40
		// with a blockBuffer position of 8 is block 2, as is newPosition 35, so only the cursor
		// moves.
		if (blockBuffer.limit() > 0 && (position - blockBuffer.position()) / blockSize == newPosition / blockSize) {
			((Buffer) blockBuffer).position(newPosition % blockSize);
		} else {
			// For the first block the chaining value is the IV, so doFinal() returns the cipher to
			// its initial state. That block is decrypted only when part of it must be skipped.
			if (newPosition < blockSize) {
				((Buffer) blockBuffer).limit(0);
				in.reset();
				try {
					cipher.doFinal();
				} catch (Exception e) {
					Log.d("CryptInputStream", "seek", e);
				}
				if (newPosition > 0) {
					((Buffer) blockBuffer).limit(blockSize);
					in.read(blockBuffer.array(), 0, blockSize);
					try {
						cipher.update(blockBuffer.array(), 0, blockSize, blockBuffer.array());
						((Buffer) blockBuffer).position(newPosition);
					} catch (ShortBufferException e) {
						Log.d("CryptInputStream", "seek", e);
					}
				}
			} else {
				((Buffer) blockBuffer).limit(blockSize);
				in.reset();
				// Starts one block early: for newPosition 40, (40 - 16) & ~15 = 16, so ciphertext
				// bytes 16..31 and 32..47 are read.
				in.skip((newPosition - blockSize) & ~(blockSize - 1));
				byte[] buffer = new byte[blockSize * 2];
				in.read(buffer);
				try {
					// Decrypting the previous block sets the CBC chaining value to its ciphertext,
					// whatever state the cipher was in; that output is discarded.
					cipher.update(buffer, 0, blockSize);
					cipher.update(buffer, blockSize, blockSize, blockBuffer.array());
					((Buffer) blockBuffer).position(newPosition % blockSize);
				} catch (ShortBufferException e) {
					Log.d("CryptInputStream", "seek", e);
				}
			}
		}
		position = newPosition;
	}

	/**
	 * Reads the final block's last plaintext byte as the pad count, so 4096 bytes ending in 5 give
	 * a size of 4091. When there is a block before the final one, it is read too so the final
	 * block is chained correctly.
	 */
	private void computeSize() throws IOException {
		in.reset();
		int available = in.available();
		if (available == 0) return;

		int blockSize = cipher.getBlockSize();
		ByteBuffer buffer;
		if (available == blockSize) {
			buffer = ByteBuffer.allocate(blockSize);
		} else {
			buffer = ByteBuffer.allocate(blockSize * 2);
			in.skip(available - buffer.remaining());
		}
		in.read(buffer.array(), buffer.position(), buffer.remaining());
		try {
			cipher.doFinal(ByteBuffer.wrap(buffer.array()), buffer);
			size = available - buffer.get(buffer.capacity() - 1);
		} catch (Exception e) {
			Log.d("CryptInputStream", "getSize", e);
		}
		in.reset();
	}
}
