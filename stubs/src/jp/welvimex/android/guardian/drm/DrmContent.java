package jp.welvimex.android.guardian.drm;

/**
 * Stand-in for the native DRM package reader of guardian, which can't be had here. It opens no
 * protected content and makes no key: a chunk holds plain bytes, and any read or size that needs
 * decryption is refused.
 */
public class DrmContent {
    private boolean closed;

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * One entry of the package. Reads return the number of bytes copied, 0 at the end.
     */
    public static class Chunk {
        private static final int SEEK_SET = 0;
        private static final int SEEK_CUR = 1;

        private final byte[] data;
        private long position;

        public Chunk(byte[] data) {
            this.data = data;
        }

        public long getSize() {
            return data.length;
        }

        public long getSizeWithDecrypt(byte[] key) {
            throw new UnsupportedOperationException("no DRM decryption in this stand-in");
        }

        public int read(byte[] b, int offset, int count) {
            int n = (int) Math.max(0, Math.min(count, data.length - position));
            System.arraycopy(data, (int) position, b, offset, n);
            position += n;
            return n;
        }

        public int read(byte[] b, int offset, int count, byte[] key) {
            throw new UnsupportedOperationException("no DRM decryption in this stand-in");
        }

        public long tell() {
            return position;
        }

        public void seek(long offset, int whence) {
            long base = whence == SEEK_SET ? 0 : whence == SEEK_CUR ? position : data.length;
            position = Math.max(0, Math.min(data.length, base + offset));
        }
    }
}
