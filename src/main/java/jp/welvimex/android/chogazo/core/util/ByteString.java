/*
 * Wraps a byte array, built from a string or from given bytes, and offers an MD5 digest as a new
 * ByteString plus lowercase hex output; for example, new ByteString(s).md5().toHex() gives a
 * 32-character string.
 */
package jp.welvimex.android.chogazo.core.util;

import android.support.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ByteStringクラスです。
 */
public class ByteString {

    /**
     * 一時バイト保存領域。
     */
    private final byte[] mBytes;
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
    };

    /**
     * 文字列のバイト列で初期化します。
     *
     * @param s 文字列。
     */

    public ByteString(@NonNull String s) {
        // getBytes without arguments encodes with the platform default charset.
        mBytes = s.getBytes();
    }

    /**
     * Byte配列をもつByteStringクラスです。
     *
     * @param bytes 対象とするバイト配列。
     */
    public ByteString(@NonNull byte[] bytes) {
        // The array is stored by reference, so later changes to it show up in md5 and toHex.
        mBytes = bytes;
    }

    /**
     * MD5実装です。
     *
     * @return このClassのByteStringの指すMD5のバイト配列。
     */
    public ByteString md5() {
        try {
            return new ByteString(MessageDigest.getInstance("MD5").digest(mBytes));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * 自身が保持するバイト配列の16進表示文字列にして返します。
     *
     * @return String: バイト配列の16進文字列。
     */

    public String toHex() {
        final int byteCount = mBytes.length;
        final char[] values = new char[byteCount * 2];
        int index = 0;
        for (byte b : mBytes) {
            // The right shift keeps the sign of negative bytes, so the mask is required; for
            // example, byte 0xA7 shifts to 0xFFFFFFFA, is masked to 0xA, and with low nibble 0x7
            // writes "a7".
            values[index++] = HEX_DIGITS[(b >> 4) & 0x0f];
            values[index++] = HEX_DIGITS[b & 0x0f];
        }
        return new String(values);
    }
}
