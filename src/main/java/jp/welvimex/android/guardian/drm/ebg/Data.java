/*
 * Reads one DRM content chunk as an InputStream with position and seek. When the chunk is marked
 * encrypted, the key is passed to the chunk; an encrypted chunk with no key throws on read or
 * size.
 */
package jp.welvimex.android.guardian.drm.ebg;

import java.io.InputStream;

import jp.welvimex.android.guardian.drm.DrmContent;

public class Data extends InputStream
{
    private DrmContent.Chunk chunk;
    private boolean encrypted;
    private byte[] key;
    /**
     * Stays -1 until the first getSize call, which then caches the chunk's size so the chunk is
     * asked only once.
     */
    private long size = -1;
    
    /**
     * Returns the chunk size, decrypting it with the key when the chunk is encrypted.
     */
    public long getSize()
    {
        if (size < 0) {
            if (encrypted) {
                if (key == null) {
                    throw new IllegalStateException("This chunk is encrypted, but no key given.");
                }
                size = chunk.getSizeWithDecrypt(key);
            } else {
                size = chunk.getSize();
            }
        }
        return size;
    }
    
    @Override
    public int read(byte[] b, int offset, int count)
    {
        if (encrypted) {
            if (key == null) {
                throw new IllegalStateException("This chunk is encrypted, but no key given.");
            }
            return chunk.read(b, offset, count, key);
        } else {
            return chunk.read(b, offset, count);
        }
    }
    
    @Override
    public int read(byte[] b)
    {
        return read(b, 0, b.length);
    }
    
    @Override
    public int read()
    {
        byte[] b = new byte[1];
        // A result of 0 is treated as end of stream; the mask turns byte 0xFF into 255 instead of
        // -1.
        if (read(b, 0, b.length) == 0)
            return -1;
        else
            return b[0] & 0xff;
    }

    public long getPosition()
    {
        return chunk.tell();
    }

    public void seek(long offset, int whence)
    {
        chunk.seek(offset, whence);
    }
}
