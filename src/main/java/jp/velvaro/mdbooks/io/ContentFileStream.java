/*
 * Serves a file's size and positional reads from it through a read-only FileChannel, while a
 * FileObserver on the same path tells the listener whenever the file is modified. Every method,
 * including the observer callback that Android runs on its own thread, locks this instance, so a
 * notification cannot interleave with close(). After close(), length() and read() throw
 * ClosedChannelException.
 */
package jp.velvaro.mdbooks.io;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;

class ContentFileStream extends AbstractContentStream {
	private FileChannel channel;
	private FileObserver observer;

	public ContentFileStream(File file) throws FileNotFoundException {
		channel = new RandomAccessFile(file, "r").getChannel();
		observer = new Observer(file.getAbsolutePath());
		observer.startWatching();
	}

	@Override
	public long length() throws IOException {
		synchronized (this) {
			if (channel == null) throw new ClosedChannelException();
			return channel.size();
		}
	}

	@Override
	public int read(ByteBuffer buffer, long offset) throws IOException {
		synchronized (this) {
			if (channel == null) throw new ClosedChannelException();
			// Positional read: the channel's own position is left untouched, and -1 comes back at
			// or past the end.
			return channel.read(buffer, offset);
		}
	}

	@Override
	public void close() {
		synchronized (this) {
			// Cleared first so that no notification reaches the listener once closing has started.
			setListener(null);
			if (observer != null) {
				observer.stopWatching();
				observer = null;
			}
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					Log.d("ContentFileStream", "close", e);
				} finally {
					channel = null;
				}
			}
		}
	}

	class Observer extends FileObserver {
		Observer(String path) {
			super(path, FileObserver.MODIFY);
		}

		@Override
		public void onEvent(int event, String path) {
			synchronized (ContentFileStream.this) {
				notifyStreamExtended();
			}
		}
	}
}
