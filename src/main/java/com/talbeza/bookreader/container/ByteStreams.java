package com.talbeza.bookreader.container;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides utility methods for working with byte streams.
 */
public class ByteStreams {

    /**
     * Reads all bytes from an input stream into a new byte array. The caller is responsible for
     * closing {@code in}; this method does not close it.
     *
     * <p><b>Security note:</b> Do not use this method to read data from untrusted streams, since
     * the maximum size of the byte array returned can vary directly with the number of bytes in the
     * stream.
     *
     * @param in the input stream to read from
     * @return a byte array containing all the bytes from the stream
     * @throws IOException if an I/O error occurs
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        copy(in, result);
        return result.toByteArray();
    }

    private static <T> void checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Copies until end of stream in 4096-byte chunks. Neither stream is closed.
     */
    private static void copy(InputStream from, OutputStream to) throws IOException {
        checkNotNull(from);
        checkNotNull(to);
        byte[] buf = new byte[4096];
        int r;
        // read may fill less than the buffer, so only r bytes are written. Only -1 ends the loop.
        while ((r = from.read(buf)) != -1) {
            to.write(buf, 0, r);
        }
    }
}
