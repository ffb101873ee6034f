/*
 * Lists and reads the entries of a ZIP archive held in a ContentStream. open() first looks for the
 * end-of-central-directory record near the end of the stream and, if it finds one, reads the whole
 * entry list from the central directory. Otherwise it listens for stream growth, and a background
 * ParseTask walks local file headers from nextEntryOffset on every extension. The entries map,
 * keyed by lower-cased name, is shared by that task and the reader methods; close, getItemNames
 * and the task synchronize on this instance. getItemStream finds an entry's data lazily and
 * inflates compressed data fully into memory.
 */
package jp.velvaro.mdbooks.io;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads entries of a ZIP archive; compressed entries are inflated as Deflate.
 */
class ZipReader implements ContentReader, ContentStream.Listener {

    private static final String TAG = "ZipReader";

    private boolean opened;
    /**
     * True once the entry list is final, either after a central directory is parsed or after a
     * local scan meets bytes that are not a local header; later parse passes then do nothing.
     */
    private boolean completed;
    /**
     * Set when a local entry uses a data descriptor, because its header sizes cannot locate the
     * next entry; the next pass then tries the central directory instead.
     */
    private boolean needsCentralDirectory;
    /**
     * Lower-cased keys make lookups case-insensitive, and names that differ only in case replace
     * one another.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private ContentReader.Listener listener;
    /**
     * Start of the next local header to scan; it advances only past fully available entries, so a
     * pass that stops for missing bytes resumes at the same header.
     */
    private long nextEntryOffset;
    private ContentStream stream;

    ZipReader(ContentStream stream) {
        this.stream = stream;
    }

    @Override
    public boolean open() throws IOException {
        if (stream == null) {
            return false;
        }
        if (opened) {
            return true;
        }
        // If the central directory cannot be read yet, entries are scanned in the background and
        // the scan repeats as the stream grows; open still returns true.
        if (!readCentralDirectory()) {
            stream.setListener(this);
            startParsing();
        }
        opened = true;
        return true;
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            if (stream != null) {
                stream.close();
                stream = null;
                entries.clear();
            }
        }
    }

    private void startParsing() {
        new ParseTask().execute();
    }

    private void loadLocalEntries() throws IOException {
        if (stream == null || completed) {
            return;
        }
        // Once a data-descriptor entry has been seen, each pass retries the central directory,
        // which may become readable after the stream grows.
        if (needsCentralDirectory) {
            readCentralDirectory();
            return;
        }
        Map<String, Entry> added = scanLocalEntries();
        if (added != null) {
            entries.putAll(added);
        }
    }

    private boolean readCentralDirectory() throws IOException {
        Pair<Integer, Integer> result = findEndOfCentralDirectory();
        return result != null
                && parseCentralDirectory(result.first, result.second);
    }

    /**
     * The record is 22 bytes and may be followed by a comment of up to 65535 bytes, so only the
     * last 65557 bytes are searched; returns the directory offset and size, or null.
     */
    private Pair<Integer, Integer> findEndOfCentralDirectory() throws IOException {
        final long size = stream.length();
        if (size < 22) {
            return null;
        }
        final int eocdSize = 22;
        final int maxCommentLength = 0xFFFF;
        // Lower search bound, e.g. 0 for a 1000-byte stream and 34443 for a 100000-byte one.
        long pos = size - Math.min(size, eocdSize + maxCommentLength);
        long end = size;
        // Scan backwards in chunks; each chunk overlaps the previous one so a record crossing the boundary is found
        while (pos < end) {
            long length;
            // The first pass reads only the last 22 bytes, which finds a record without a comment;
            // later passes take up to 4096 bytes below the previous start, e.g. bytes 0 to 998 of
            // a 1000-byte stream on the second pass.
            if (end == size) {
                length = eocdSize;
            } else {
                end += eocdSize - 1;
                length = Math.min(4096, end - pos);
            }
            end -= length;
            ByteBuffer buffer = ByteBuffer.allocate((int) length).order(ByteOrder.LITTLE_ENDIAN);
            stream.read(buffer, end);
            ((Buffer) buffer).flip();
            int limit = buffer.limit();
            for (int i = limit; i >= eocdSize; i--) {
                ((Buffer) buffer).position(i - eocdSize);
                EndOfCentralDirectoryRecord eocd = new EndOfCentralDirectoryRecord(buffer);
                // A candidate matches only if its comment length equals the bytes after it, e.g. 0
                // when the record ends at the stream end; scanning from the top means the match
                // nearest the end wins.
                if (eocd.commentLength == (int) (size - (end + i)) && eocd.isSignatureValid()) {
                    return new Pair<>(eocd.centralDirOffset, eocd.centralDirSize);
                }
            }
        }
        return null;
    }

    private boolean parseCentralDirectory(int offset, int size) throws IOException {
        // The sum is taken as long so large header values cannot wrap past the length check.
        if (offset < 0 || size < 0 || (long) offset + size > stream.length()) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        stream.read(buffer, offset);
        ((Buffer) buffer).flip();
        // 46 bytes is the fixed central header, and each header constructor also consumes the
        // name, extra field and comment. A bad signature returns false and leaves any entries
        // already added in the map.
        while (buffer.remaining() >= 46) {
            CentralFileHeader cfh = new CentralFileHeader(buffer);
            if (!cfh.isSignatureValid()) {
                return false;
            }
            if (cfh.fileName.endsWith("/")) {
                continue;
            }
            Entry entry = new Entry();
            entry.name = cfh.fileName;
            entry.encrypted = cfh.isEncrypted();
            entry.dataDescriptor = cfh.hasDataDescriptor();
            entry.compressed = cfh.isCompressed();
            entry.compressedSize = cfh.compressedSize;
            entry.uncompressedSize = cfh.uncompressedSize;
            entry.localHeaderOffset = cfh.localHeaderOffset;
            addEntry(entry);
        }
        completed = true;
        return true;
    }

    /**
     * Collects new entries in a HashMap, so within one pass their order follows hashing, not the
     * archive; returns null when nothing was added.
     */
    private Map<String, Entry> scanLocalEntries() throws IOException {
        Map<String, Entry> added = null;
        while (!completed) {
            Entry entry = readLocalEntry(nextEntryOffset);
            if (entry == null) {
                break;
            }
            // Stops without advancing nextEntryOffset, since the header sizes cannot be used to
            // reach the next entry.
            if (entry.dataDescriptor) {
                needsCentralDirectory = true;
                break;
            }
            // E.g. a header at 0 with a 9-byte name, no extra field and 100 compressed bytes gives
            // data at 39 and the next header at 139.
            nextEntryOffset = entry.dataOffset + entry.compressedSize;
            if (entry.name.endsWith("/")) {
                continue;
            }
            if (added == null) {
                added = new HashMap<>();
            }
            added.put(entry.name.toLowerCase(), entry);
        }
        return added;
    }

    /**
     * Returns null both when bytes are still missing and when the offset holds no local header;
     * only the latter sets completed, which is how a scan ends at the central directory.
     */
    private Entry readLocalEntry(long offset) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
        stream.read(buffer, offset);
        ((Buffer) buffer).flip();
        if (buffer.limit() < 4) {
            return null;
        }
        LocalFileHeader lfh = new LocalFileHeader(buffer);
        if (!lfh.isSignatureValid()) {
            completed = true;
            return null;
        }
        // A header cut off by the stream end is retried on a later pass.
        if (!lfh.isComplete()) {
            return null;
        }
        long dataOffset = offset + 30;
        // The entry is accepted only when its name, extra field and data are all present in the
        // stream.
        if (stream.length() < dataOffset + lfh.nameLength + lfh.extraLength + lfh.compressedSize) {
            return null;
        }
        ByteBuffer extraSource = ByteBuffer.allocate(lfh.nameLength);
        stream.read(extraSource, dataOffset);
        Entry entry = new Entry();
        entry.name = new String(extraSource.array(), 0, extraSource.limit());
        entry.encrypted = lfh.isEncrypted();
        entry.dataDescriptor = lfh.hasDataDescriptor();
        entry.compressed = lfh.isCompressed();
        entry.compressedSize = lfh.compressedSize;
        entry.uncompressedSize = lfh.uncompressedSize;
        entry.localHeaderOffset = dataOffset - 30;
        entry.dataOffset = dataOffset + lfh.nameLength + lfh.extraLength;
        return entry;
    }

    protected Entry findEntry(String name) {
        return name == null
                ? null
                : entries.get(name.toLowerCase());
    }

    protected void addEntry(Entry entry) {
        entries.put(entry.name.toLowerCase(), entry);
    }

    @Override
    public boolean isCompletion() {
        return completed;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public List<String> getItemNames() {
        synchronized (this) {
            List<String> names = new ArrayList<>(entries.size());
            for (Entry entry : entries.values()) {
                names.add(entry.name);
            }
            return names;
        }
    }

    @Override
    public boolean containsItem(String name) {
        return findEntry(name) != null;
    }

    @Override
    public InputStream getItemStream(String name) {
        Entry entry = findEntry(name);
        if (entry == null) {
            return null;
        }
        InputStream stream = null;
        try {
            // Central-directory entries know only the local header offset. The local header is
            // read once to find where the data begins, since its own name and extra lengths decide
            // that, and the result is kept on the entry.
            if (entry.dataOffset == 0) {
                Entry localEntry = readLocalEntry(entry.localHeaderOffset);
                if (localEntry == null) {
                    return null;
                }
                entry.dataOffset = localEntry.dataOffset;
            }
            // Stored entries are returned as this range over the raw bytes.
            stream = new RangeInputStream(this.stream, entry.dataOffset, entry.compressedSize);
            if (entry.compressed) {
                stream = inflateStream(stream, entry.uncompressedSize);
            }
        } catch (IOException e) {
            Log.d(TAG, "getItemStream", e);
        }
        return stream;
    }

    /**
     * Sizes come from the header as signed ints, so a negative size is rejected before anything is
     * read.
     */
    private InputStream inflateStream(InputStream stream, long uncompressedSize) throws IOException {
        if (uncompressedSize < 0) {
            stream.close();
            throw new IOException("Invalid entry size: " + uncompressedSize);
        }
        // An Inflater with nowrap true reads raw Deflate data without a zlib header, which is how
        // ZIP entries store it.
        stream = new InflaterInputStream(stream, new Inflater(true), 1 << 16);
        ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(uncompressedSize, 1 << 16));
        byte[] chunk = new byte[1 << 16];
        long remaining = uncompressedSize;
        int length;
        try {
            // Reads at most uncompressedSize bytes in 64 KiB steps and stops early at stream end;
            // e.g. 150000 bytes take reads of 65536, 65536 and 18928.
            while (remaining > 0
                    && (length = stream.read(chunk, 0, (int) Math.min(chunk.length, remaining))) > 0) {
                output.write(chunk, 0, length);
                remaining -= length;
            }
        } catch (EOFException e) {
            Log.d(TAG, "uncompress", e);
        }
        stream.close();
        return new ByteArrayInputStream(output.toByteArray());
    }

    @Override
    public void setListener(ContentReader.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onStreamExtended() {
        startParsing();
    }

    /**
     * Entries from the central directory have dataOffset 0 until getItemStream resolves it;
     * local-scan entries get it at once.
     */
    protected static class Entry {

        String name;
        boolean encrypted;
        boolean dataDescriptor;
        boolean compressed;
        int compressedSize;
        int uncompressedSize;
        long localHeaderOffset;
        long dataOffset;
    }

    private static class EndOfCentralDirectoryRecord {

        int signature;
        short diskNumber;
        short centralDirDisk;
        short entriesOnDisk;
        short totalEntries;
        int centralDirSize;
        int centralDirOffset;
        short commentLength;

        EndOfCentralDirectoryRecord(ByteBuffer buffer) {
            signature = buffer.getInt();
            diskNumber = buffer.getShort();
            centralDirDisk = buffer.getShort();
            entriesOnDisk = buffer.getShort();
            totalEntries = buffer.getShort();
            centralDirSize = buffer.getInt();
            centralDirOffset = buffer.getInt();
            commentLength = buffer.getShort();
        }

        boolean isSignatureValid() {
            return signature == 0x06054b50;
        }
    }

    private static class CentralFileHeader {

        int signature;
        short versionMadeBy;
        short versionNeeded;
        short flags;
        short compressionMethod;
        short modTime;
        short modDate;
        int crc32;
        int compressedSize;
        int uncompressedSize;
        short nameLength;
        short extraLength;
        short commentLength;
        short diskNumberStart;
        short internalAttributes;
        int externalAttributes;
        int localHeaderOffset;

        String fileName;

        CentralFileHeader(ByteBuffer buffer) {
            signature = buffer.getInt();
            versionMadeBy = buffer.getShort();
            versionNeeded = buffer.getShort();
            flags = buffer.getShort();
            compressionMethod = buffer.getShort();
            modTime = buffer.getShort();
            modDate = buffer.getShort();
            crc32 = buffer.getInt();
            compressedSize = buffer.getInt();
            uncompressedSize = buffer.getInt();
            nameLength = buffer.getShort();
            extraLength = buffer.getShort();
            commentLength = buffer.getShort();
            diskNumberStart = buffer.getShort();
            internalAttributes = buffer.getShort();
            externalAttributes = buffer.getInt();
            localHeaderOffset = buffer.getInt();

            byte[] rawName = new byte[nameLength];
            buffer.get(rawName);
            fileName = new String(rawName);

            ((Buffer) buffer).position(buffer.position() + extraLength + commentLength);
        }

        boolean isSignatureValid() {
            return signature == 0x02014b50;
        }

        /**
         * Bit 0 of the flags marks encryption and bit 3 marks a trailing data descriptor, as in
         * the ZIP format.
         */
        boolean isEncrypted() {
            return (flags & (1 << 0)) != 0;
        }

        boolean hasDataDescriptor() {
            return (flags & (1 << 3)) != 0;
        }

        /**
         * Every method other than 0, stored, counts as compressed and is inflated as Deflate by
         * getItemStream.
         */
        boolean isCompressed() {
            return compressionMethod != 0;
        }
    }

    /**
     * If the buffer ends inside the 30-byte header, the underflow is caught and truncated is set
     * instead of throwing.
     */
    private static class LocalFileHeader {

        int signature;
        short versionNeeded;
        short flags;
        short compressionMethod;
        short modTime;
        short modDate;
        int crc32;
        int compressedSize;
        int uncompressedSize;
        short nameLength;
        short extraLength;

        boolean truncated;

        LocalFileHeader(ByteBuffer buffer) {
            try {
                signature = buffer.getInt();
                versionNeeded = buffer.getShort();
                flags = buffer.getShort();
                compressionMethod = buffer.getShort();
                modTime = buffer.getShort();
                modDate = buffer.getShort();
                crc32 = buffer.getInt();
                compressedSize = buffer.getInt();
                uncompressedSize = buffer.getInt();
                nameLength = buffer.getShort();
                extraLength = buffer.getShort();
            } catch (BufferUnderflowException e) {
                truncated = true;
            }
        }

        boolean isSignatureValid() {
            return signature == 0x04034b50;
        }

        boolean isComplete() {
            return !truncated;
        }

        boolean isEncrypted() {
            return (flags & (1 << 0)) != 0;
        }

        boolean hasDataDescriptor() {
            return (flags & (1 << 3)) != 0;
        }

        boolean isCompressed() {
            return compressionMethod != 0;
        }
    }

    /**
     * Runs loadLocalEntries off the main thread under the reader's lock; if the count grew,
     * publishProgress hands the new total to the main thread, where the listener's onAddItem
     * receives it.
     */
    private class ParseTask extends AsyncTask<Object, Integer, Object> {

        @Override
        protected void onProgressUpdate(Integer... values) {

            notifyItemAdded(values);
        }

        @Override
        protected Object doInBackground(Object... params) {

            synchronized (ZipReader.this) {
                int oldCount = getItemCount();
                int newCount;
                try {
                    loadLocalEntries();
                    newCount = getItemCount();
                } catch (IOException e) {
                    Log.d(TAG, "ParseTask", e);
                    return null;
                } catch (OutOfMemoryError e) {
                    Log.d(TAG, "ParseTask", e);
                    return null;
                }
                if (oldCount < newCount) {
                    publishProgress(newCount);
                }
            }
            return null;
        }

        protected void notifyItemAdded(Integer... values) {

            int count = values[0];
            if (listener != null) {
                listener.onAddItem(count);
            }
        }
    }
}
