/*
 * Reusable byte array that a response is copied into and then read through a DataInputStream. When
 * the data does not fit, write replaces the array and both streams with ones twice the data's
 * size, so a stream obtained earlier sees none of the new bytes.
 */
package jp.welvimex.android.mars.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

class ViewerResponseBuffer {
    private byte[] buffer;
    private ByteArrayInputStream inputStream;
    private DataInputStream dataStream;

    ViewerResponseBuffer() {
        allocate(64);
    }

    private void allocate(int size) {
        buffer = new byte[size];
        inputStream = new ByteArrayInputStream(buffer);
        dataStream = new DataInputStream(inputStream);
    }

    void write(byte[] src) {
        // Example: a 100-byte write into the initial 64 bytes allocates 200 bytes.
        if (buffer.length < src.length) {
            allocate(src.length * 2);
        }
        System.arraycopy(src, 0, buffer, 0, src.length);
    }

    void reset() {
        // Moves reading back to the stream's mark, which is position 0 unless a mark was set.
        inputStream.reset();
    }

    DataInputStream getDataStream() {
        return dataStream;
    }
}
