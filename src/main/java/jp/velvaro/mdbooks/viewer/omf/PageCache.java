/*
 * Loads page images from the parser's streams on AsyncTask threads and keeps them in three tiers.
 * Raw bytes go in an LRU sized to 20% of max heap. Downsampled "cacheable" bitmaps go in an LRU
 * sized to 40% of max heap. Full-resolution bitmaps are held by weak reference. loadBitmap answers
 * from cache or starts a task. A task reads the bytes, resuming a partly filled buffer, then
 * decodes, shrinks to the texture limit and stores the result. On the UI thread it then widens the
 * loaded range, notifies the CacheListener for cacheable results, calls its own callback and
 * leaves the preload list. preloadAround builds that preload list once, ordered outward from a
 * page.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import jp.velvaro.mdbooks.viewer.omf.util.TextureUtil;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;

class PageCache
{
    private OmfParser parser;
    // byte buffer　for in memory cache
    private LruCache<Integer, ByteBuffer> byteCache;
    
    interface CacheListener {
        void onPageDecoded(int pageIndex, Bitmap page, int width, int height);
    }
    
    interface LoadListener {
        void onBitmapLoaded(Bitmap bitmap, int width, int height);
    }
    
    private CacheListener listener;
    /**
     * Preload tasks in distance order. The list is built once; a task removes itself when it
     * delivers.
     */
    private ArrayList<AsyncTask> tasks;
    /**
     * Range of page indexes delivered so far, seeded with the first preload page.
     */
    private int maxLoaded;
    private int minLoaded;
    
    private LruCache<Integer, Bitmap> bitmapCache;
    /**
     * Pool threads write this map, so each access is synchronized. LruCache is internally
     * synchronized.
     */
    private HashMap<Integer, WeakReference<Bitmap>> weakCache;
    
    PageCache(OmfParser parser)
    {
        this.parser = parser;
    
        final long maxMemory = Runtime.getRuntime().maxMemory();
        
        byteCache = new LruCache<Integer, ByteBuffer>((int) (maxMemory * 0.2))
        {
            @Override
            protected int sizeOf(Integer key, ByteBuffer value)
            {
                // Size is counted in bytes, so with a 256 MB heap the cache holds about 51 MB of
                // raw page data.
                return value.capacity();
            }
        };
        
        bitmapCache = new LruCache<Integer, Bitmap>((int) (maxMemory * 0.4))
        {
            @Override
            protected int sizeOf(Integer key, android.graphics.Bitmap bitmap)
            {
                return bitmap.getByteCount();
            }
        };
    
        weakCache = new HashMap<>();
    }

    void cancelTasks() {
        if (tasks != null) {
            for (AsyncTask task : tasks) {
                // cancel(false) does not interrupt. Tasks check isCancelled between steps, and
                // tasks started by loadBitmap are not in this list.
                task.cancel(false);
            }
        }
    }
    
    void setListener(CacheListener listener) {
        this.listener = listener;
    }
    
    int getMinLoaded() {
        return minLoaded;
    }
    int getMaxLoaded() {
        return maxLoaded;
    }
    
    /**
     * pageIndex only matters on the first call, where it sets the order. For page 3 of 6 the order
     * is 3, 4, 2, 5, 1, 0. Each call then starts every still-pending task whose page index is
     * below count.
     */
    void preloadAround(int pageIndex, final int count) {
        if (tasks == null) {
            int pageCount = parser.getPageCount();
            tasks = new ArrayList<>(pageCount);
            minLoaded = maxLoaded = pageIndex;
            
            for (int i = 0; tasks.size() < pageCount; i++) {
                int j = pageIndex - i;
                if (j >= 0) {
                    BitmapLoadTask task = new BitmapLoadTask(this, j, true, null);
                    tasks.add(task);
                }
                j = pageIndex + i + 1;
                if (j < pageCount) {
                    BitmapLoadTask task = new BitmapLoadTask(this, j, true, null);
                    tasks.add(task);
                }
            }
        }
        for (int i = 0; i < tasks.size(); i++) {
            BitmapLoadTask task = (BitmapLoadTask) tasks.get(i);
            if (task.getStatus() == AsyncTask.Status.PENDING) {
                if (task.pageIndex < count) {
                    // execute uses AsyncTask's serial executor, so preloads decode one at a time
                    // in list order.
                    task.execute();
                }
            }
        }
    }
    
    Bitmap getBitmap(int page, boolean cacheable)
    {
        Bitmap bitmap = null;
        if (cacheable)
        {
            bitmap = bitmapCache.get(page);
        }
        else
        {
            WeakReference<Bitmap> reference;
            synchronized (weakCache) { reference = weakCache.get(page); }
            // A weak entry may have been cleared by GC, which gives null.
            if (reference != null)
                bitmap = reference.get();
        }
        return bitmap;
    }
    
    void putBitmap(Bitmap bitmap, int page, boolean cacheable)
    {
        if (bitmap == null)
            return;
        if (cacheable)
            bitmapCache.put(page, bitmap);
        else
        {
            WeakReference<Bitmap> reference = new WeakReference<Bitmap>(bitmap);
            synchronized (weakCache) { weakCache.put(page, reference); }
        }
    }
    
    void loadBitmap(int pageIndex, boolean cacheable, LoadListener listener)
    {
        Bitmap bitmap = getBitmap(pageIndex, cacheable);
        // A hit calls back at once with 0x0, which receivers read as "size unchanged".
        if (bitmap != null)
        {
            listener.onBitmapLoaded(bitmap, 0, 0);
            return;
        }

        try
        {
            // Tasks started here run on the thread pool and are not tracked in tasks. If the pool
            // rejects the task, the error is logged and the listener is never called.
            new BitmapLoadTask(this, pageIndex, cacheable, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (RejectedExecutionException e)
        {
            e.printStackTrace();
        }
    }

    //
    // command
    // cache hit -> callback with result
    // cache miss -> start task with callback and the result of task will be stored -> then callback with the result if it has a callback
    //
    private static class BitmapLoadTask extends AsyncTask<Integer, Void, Bitmap>
    {
        static final float maxTextureSize = TextureUtil.getMaxTextureSize();
        
        /**
         * Set only on the cacheable path, so non-cacheable results report 0x0.
         */
        int width;
        int height;
        
        /**
         * A weak reference, so a pending task does not keep the cache alive; work stops if the
         * cache is gone.
         */
        WeakReference<PageCache> cacheRef;
        int pageIndex;
        boolean cacheable;
        LoadListener callback;
        
        BitmapLoadTask(PageCache cache, int pageIndex, boolean cacheable, LoadListener callback)
        {
            this.cacheRef = new WeakReference<>(cache);
            this.pageIndex = pageIndex;
            this.cacheable = cacheable;
            this.callback = callback;
        }
        
        @Override
        protected Bitmap doInBackground(Integer... params)
        {
            return decodeBitmap(params);
        }
    
        protected Bitmap decodeBitmap(Integer... params)
        {
            PageCache cache = cacheRef.get();
            if (cache == null) return null;
            // 実行中
            if (isCancelled()) return null;
            ByteBuffer byteBuffer = loadBytes();
            if (byteBuffer == null) return null;
            // 実行中
            if (isCancelled()) return null;
        
            {
                // Checked again after the read, since another task may have decoded this page in
                // the meantime.
                Bitmap bitmap = cache.getBitmap(pageIndex, cacheable);
                if (bitmap != null) return bitmap;
            }
        
            BitmapFactory.Options options = new BitmapFactory.Options();
        
            // サイズの参照のみを実行
            if (cacheable)
            {
                // キャッシュの場合は、まず大きさを取得する
                options.inJustDecodeBounds = true;
                // A bounds-only decode gives the full, unsampled dimensions without allocating
                // pixels.
                BitmapFactory.decodeByteArray(byteBuffer.array(), 0, byteBuffer.capacity(), options);
                width = options.outWidth;
                height = options.outHeight;
                // The page gets its size before the bitmap goes in the cache, since a hit calls back with 0x0
                cache.parser.getPage(pageIndex).setWidth(width);
                cache.parser.getPage(pageIndex).setHeight(height);
                options.inJustDecodeBounds = false;
            }
            // A sample size of 4 quarters each side, so 2000x3000 becomes 500x750. RGB_565 uses 2
            // bytes per pixel and has no alpha.
            options.inSampleSize = cacheable ? 4 : 1;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            
            boolean retry = false;
            Bitmap bitmap = null;
            do
            {
                Bitmap resampled = null;    // テクスチャ上限に合わせて縮小したBitmap
                try
                {
                    bitmap = BitmapFactory.decodeByteArray(byteBuffer.array(), 0, byteBuffer.capacity(), options);
                    if (bitmap != null)
                    {
                        //
                        // OpenGL Renderer: Unable to load texture. Texture maximum size exceeded を回避するため最大解像度で再度リサンプリングする
                        //
                        float scale = Math.min(maxTextureSize / bitmap.getWidth(), maxTextureSize / bitmap.getHeight());
                        // The smaller ratio keeps both sides within the limit. With a limit of
                        // 4096, a 5000x3000 bitmap gives scale 0.8192 and becomes 4096x2457.
                        if (scale < 1.0f)
                        {
                            resampled = Bitmap.createScaledBitmap(bitmap,
                                    (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
                            bitmap.recycle();
                            bitmap = resampled;
                        }
                        retry = false;
                    }
                    // Reached after a successful or null decode, so only an OutOfMemoryError
                    // loops.
                    break;
                }
                catch(OutOfMemoryError e)
                {
                    // At most two attempts: the first OutOfMemoryError triggers a GC and one
                    // retry, and a second ends the loop.
                    if (retry) break;
                    // メモリ不足時の再実行準備
                    System.gc();
                    retry = true;
                }
            } while (retry && !isCancelled());
        
            // Null results are ignored by putBitmap.
            cache.putBitmap(bitmap, pageIndex, cacheable);
            return bitmap;
        }
    
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            deliverResult(bitmap);
        }
    
        /**
         * Runs on the UI thread through onPostExecute, which AsyncTask skips for cancelled tasks.
         */
        protected void deliverResult(Bitmap bitmap)
        {
            PageCache cache = cacheRef.get();
            if (cache == null) return;
            // The range widens even when decoding produced null.
            cache.minLoaded = Math.min(pageIndex, cache.minLoaded);
            cache.maxLoaded = Math.max(pageIndex, cache.maxLoaded);
            if (cacheable && cache.listener != null)
                cache.listener.onPageDecoded(pageIndex, bitmap, width, height);
            if (callback != null) callback.onBitmapLoaded(bitmap, width, height);
            // Tasks from loadBitmap are not in the list, so for them this does nothing.
            if (cache.tasks != null) cache.tasks.remove(this);
        }
        
        /**
         * The buffer is sized from available() and cached before it is filled. A read that stops
         * early keeps its position, and the next task for the page skips that many bytes and
         * continues.
         */
        ByteBuffer loadBytes() {
            PageCache cache = cacheRef.get();
            
            InputStream inputStream = cache.parser.getPageStream(pageIndex);
            if (inputStream == null) return null;
            try
            {
        
            // メモリ上に読み込み
            ByteBuffer buffer = cache.byteCache.get(pageIndex);
            if (buffer == null)
            {
                boolean retry = false;
                do
                {
                    try
                    {
                        buffer = ByteBuffer.allocate(inputStream.available());
                        retry = false;  // allocateが成功
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        return null;
                    }
                    catch (OutOfMemoryError e)
                    {
                        if (retry) return null;
                        System.gc();
                        retry = true;
                    }
                } while (retry && !isCancelled());
                if (buffer == null) return null;
                cache.byteCache.put(pageIndex, buffer);
            }
        
            // 実行中
            if (isCancelled()) return null;
        
            // IOストリーミング処理
            synchronized (buffer)
            {
                try
                {
                    inputStream.skip(buffer.position());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                while (buffer.hasRemaining())
                {
                    try
                    {
                        int capacity = Math.min(8192, buffer.remaining());
                        int pos = buffer.position();
                        int length = inputStream.read(buffer.array(), pos, capacity);
                        buffer.position(pos + length);
                        // A read shorter than the chunk requested ends the load with null, leaving
                        // the buffer partly filled in the cache.
                        if (length < capacity)
                            return null;
                    }
                    catch (IOException e)
                    {
                        return null;
                    }
                
                    // 実行中
                    if (isCancelled()) return null;
                }
                
                // A full buffer has position equal to capacity. The decoder reads array() up to
                // capacity, so the position does not matter there.
                return buffer;
            }
            }
            finally
            {
                try
                {
                    // The stream is closed on every path once it has been opened.
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
