/*
 * Public entry point, kept by ProGuard, that wraps a File or InputStream in a ContentStream and
 * builds a ContentReader over it.
 */
package jp.velvaro.mdbooks.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public class ContentReaderFactory {
	public static ContentReader createReader(File file, byte[] key) throws IOException {
		return createReader(createStream(file), key);
	}

	public static ContentReader createReader(InputStream stream, byte[] key) throws IOException {
		return createReader(createStream(stream), key);
	}

	public static ContentReader createReader(ContentStream stream, byte[] key) throws IOException {
		// A null key gives a plain ZipReader; any other key gives a CryptZipReader that decrypts
		// entries marked as encrypted.
		return (key == null) ? new ZipReader(stream) : new CryptZipReader(stream, key);
	}

	public static ContentStream createStream(File file) throws IOException {
		return new ContentFileStream(file);
	}

	public static ContentStream createStream(InputStream stream) throws IOException {
		return new ContentInputStream(stream);
	}
}
