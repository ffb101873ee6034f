/*
 * Contract for reading a book archive by item name: open it, list or test names, fetch an item's
 * stream, and close it. isCompletion and a registered Listener report whether the item list is
 * complete yet.
 */
package jp.velvaro.mdbooks.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Reads the named items of a book archive.
 */
@Keep
@KeepPublicClassMembers
public interface ContentReader {
	interface Listener {
		void onAddItem(int count);
	}

	boolean open() throws IOException;

	void close() throws IOException;

	/** @return true once every item of the archive is known */
	boolean isCompletion();

	int getItemCount();

	List<String> getItemNames();

	boolean containsItem(String name);

	/** @return the item's bytes, or null if there is no such item */
	InputStream getItemStream(String name);

	void setListener(Listener listener);
}
