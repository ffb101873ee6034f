/*
 * Extends ZipReader so that entries flagged as encrypted come back wrapped in a CryptInputStream.
 * Each such stream gets a fresh AES/CBC cipher built from the stored key and the fixed IV, and
 * padding is left for the stream to strip. Any failure yields null, and other entries pass through
 * unchanged.
 */
package jp.velvaro.mdbooks.io;

import android.util.Log;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptZipReader extends ZipReader {
	private final byte[] iv = {
			0x06, (byte) 0x9a, (byte) 0xba, (byte) 0xf7,
			0x68, 0x65, 0x50, (byte) 0xa1,
			(byte) 0xa7, (byte) 0x8c, (byte) 0x9b, (byte) 0xde,
			0x60, (byte) 0xb8, 0x13, (byte) 0xe4
	};

	private byte[] key;

	CryptZipReader(ContentStream stream, byte[] key) {
		super(stream);
		setKey(key);
	}

	private void setKey(byte[] k) {
		if (k == null) return;
		// Stores the bitwise complement of each key byte in a new array, leaving the caller's
		// array untouched; with a null key, encrypted entries are returned undecrypted.
		key = new byte[k.length];
		for (int i = 0; i < k.length; i++) {
			key[i] = (byte) (~k[i] & 0xff);
		}
	}

	@Override
	public InputStream getItemStream(String path) {
		Entry entry = findEntry(path);
		if (entry == null) return null;
		if (entry.encrypted && key != null) {
			try {
				SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
				return new CryptInputStream(super.getItemStream(path), cipher);
			} catch (Exception e) {
				Log.d("CryptZipReader", "getItemStream", e);
				return null;
			}
		} else {
			return super.getItemStream(path);
		}
	}
}
