/*
 * Presents an EBG package's entry data through the java.io.RandomAccessFile API, so code that
 * expects a file can read and seek within the entry. Every read, seek, skip and size query takes
 * the same lock, checks that the package is open, and then goes to the package's Data stream, so
 * calls from several threads run one at a time. Closing shuts the base file first and then the
 * package, under the lock.
 */
package jp.welvimex.android.guardian.drm.ebg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 書庫エントリを対象としたランダムアクセス可能なファイル。
 */
public class RandomAccessFile extends java.io.RandomAccessFile
{
	/**
	 * Serializes all Data access, because reads, seeks and position queries share the chunk's
	 * single read position.
	 */
	private ReentrantLock lock;
	private EbgPackage ebgPackage;
	
    @Override
    public void close() throws IOException
    {
        super.close();
        
        lock.lock();
        try {
        	ebgPackage.close();
        } finally {
            lock.unlock();
        }
    }
	
	@Override
	public long length() throws IOException
	{
		lock.lock();
		try {
		    ensureOpen();
		    return ebgPackage.getData().getSize();
		} finally {
		    lock.unlock();
		}
	}

	@Override
	public int read() throws IOException
	{
		lock.lock();
		try {
		    ensureOpen();
            return ebgPackage.getData().read();
		} finally {
		    lock.unlock();
		}
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		lock.lock();
		try {
		    ensureOpen();
		    return ebgPackage.getData().read(b);
		} finally {
		    lock.unlock();
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		lock.lock();
		try {
		    ensureOpen();
		    return ebgPackage.getData().read(b, off, len);
		} finally {
		    lock.unlock();
		}
	}

	@Override
	public int skipBytes(int count) throws IOException
	{
		lock.lock();
		try {
		    ensureOpen();
		    if (count <= 0)
		        return 0;
	        long position = ebgPackage.getData().getPosition();
	        long fileSize = ebgPackage.getData().getSize();
	        // Clamps to the bytes left: at position 90 of a 100-byte entry, a skip of 20 moves 10
	        // and returns 10.
	        int actualSkip = (int)((position + count > fileSize) ? fileSize - position : count);
		    // Calls this class's seek; the lock is reentrant, so taking it again while it is held
		    // does not block.
		    seek(position + actualSkip);
		    return actualSkip;
		} finally {
		    lock.unlock();
		}
	}
	
    /**
     * The base class is opened read-only on the package file; every access goes to the entry data.
     */
    protected RandomAccessFile(File packageFile, EbgPackage ebgPackage) throws FileNotFoundException {
        super(packageFile, "r");
        this.ebgPackage = ebgPackage;
        this.lock = new ReentrantLock();
    }
	
	@Override
	public void seek(long offset) throws IOException
	{
		lock.lock();
		try {
		    ensureOpen();
		    ebgPackage.getData().seek(offset, 0);
		} finally {
		    lock.unlock();
		}
	}

    @Override
	public long getFilePointer() throws IOException
	{
		lock.lock();
		try {
		    ensureOpen();
		    return ebgPackage.getData().getPosition();
		} finally {
			lock.unlock();
		}
	}

    /**
     * Every accessor calls this under the lock, so a closed package gives an IOException instead
     * of reaching the chunk.
     */
    private void ensureOpen() throws IOException
    {
        if (ebgPackage.isClosed()) {
            throw new IOException("stream closed");
        }
    }
    
    @Override
    public void write(int b) throws IOException
    {
    }
    
    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
    }
    
    @Override
    public void write(byte[] b) throws IOException
    {
    }
    
    @Override
    public void setLength(long newLength) throws IOException
    {
    }
}
