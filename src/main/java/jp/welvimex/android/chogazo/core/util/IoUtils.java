/*
 * Stream helpers: closing a Closeable while logging any IOException instead of throwing it, and
 * reading a fixed number of bytes in a loop.
 */
package jp.welvimex.android.chogazo.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * IOに関するユーティリティです。
 */
public class IoUtils {
    /**
     * Closeableを閉じます。発生したIOExceptionはログに記録します。
     *
     * @param closeable Closeableな対象。
     */
    public static void closeQuietly(@Nullable final Closeable closeable) {
        // A null argument is ignored.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                CgvLog.logError(e);
            }
        }
    }

    /**
     * ストリームの終端に達するまで、最大lengthバイトを読み取ります。<br>
     *
     * @param inputStream InputStream。
     * @param length      読み取るバイト数。
     * @return 読み取ったbyte配列。
     * @throws IOException 読み取りに失敗した場合。
     */
    @NonNull
    public static byte[] readFully(@NonNull InputStream inputStream, final int length) throws IOException {
        byte[] bytes = new byte[length];
        int count;
        int offset = 0;
        do {
            // A read may return fewer bytes than requested, so the loop advances offset until
            // length bytes are in or the stream ends. If the stream ends early, the rest of the
            // array stays zero and the full-length array is still returned. A length of 0 returns
            // an empty array after one zero-length read.
            count = inputStream.read(bytes, offset, length - offset);
            if (count == -1) {
                break;
            }
            offset += count;
        } while (offset < length);
        return bytes;
    }

}
