package com.talbeza.bookreader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;

import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import jp.welvimex.android.mars.core.util.MarsLog;

public class OcfContentProvider extends ContentProvider {

    /**
     * UriConverterはOcfContentProviderのcontentUriのベースを保持するクラスです。
     * {@link #registerContainer(String,AbstractReflowableEpubContainer)}の呼び出しにより生成されます。
     * {@link #unregisterContainer(String,UriConverter)}に渡すことで登録が解除されます。
     */
    public static final class UriConverter {

        /**
         * Base URI ending in '/', also the key under which the container is registered; the map's
         * keys are weak, so an entry may be dropped once nothing strongly references this string.
         */
        private final String uriString;
        private final URI uri;    // uriStringのURI表現

        UriConverter(String uriString) {
            if (null == uriString) {
                throw new NullPointerException();
            }
            this.uriString = uriString;
            uri = URI.create(uriString);
        }

        UriConverter(String packageName, int uriCounterNq) {
            this(buildBaseUri(packageName) + uriCounterNq + '/');
        }

        /**
         * コンテナ内のパスを、このプロバイダが配信するcontentUriに変換します。
         * @param path コンテナ内のファイルのパス (例: "OEBPS/video/a.mp4")
         * @return content://"packageName".ocfcontentprovider/content/"uriCounterNq"/"path"
         */
        public Uri toContentUri(String path) {
            try {
                // The three-argument URI constructor quotes characters not allowed in a path, so
                // "OEBPS/a b.mp4" resolves to .../content/3/OEBPS/a%20b.mp4; a relative path lands
                // under the base because the base ends in '/'.
                return Uri.parse(uri.resolve(new URI(null, null, path, null)).toString());
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(path, e);
            }
        }

    }

    /**
     * uri,containerの組をOcfContentProviderに登録してUriConverterを取得します。
     * @param packageName コンテンツURIのドメイン部を生成するために指定するパッケージ名
     * @param container 登録するコンテナへのリファレンス
     * @return containerへアクセスするためのURIを包含するディレクトリを指定するURIを保持するUriConverter
     */
    public static UriConverter registerContainer(String packageName, AbstractReflowableEpubContainer container) {
        // The counter is read and incremented under the same lock as the map, so concurrent
        // registrations get distinct prefixes; counting starts at 0.
        synchronized (containers){
            int uriCounterNq = uriCounter++;
            UriConverter converter = new UriConverter(packageName, uriCounterNq);
            containers.put(converter.uriString, container);
            return converter;
        }
    }

    /**
     * 登録済みのuri,containerの組をOcfContentProviderから削除します。
     * 対応するキャッシュ済みファイルの削除もします。
     * @param packageName コンテンツURIのドメイン部を生成するために指定するパッケージ名
     * @param converter 登録時に取得したUriConverter
     * @return 削除したcontainer(無い場合はnull)
     */
    public static AbstractReflowableEpubContainer unregisterContainer(String packageName, UriConverter converter) {
        AbstractReflowableEpubContainer container;
        synchronized(containers) {
            // Only the key string is needed here; the cached media is then deleted outside this
            // lock, under the cachedFiles lock.
            container = containers.remove(converter.uriString);
        }
        if (null != converter.uriString) {
            removeCachedFiles(packageName, converter.uriString);  //キャッシュ済みファイルを削除します
        }
        return container;
    }

    /**
     * contentUriの文字列を保持するStringから、uri情報を取り出してcontainerオブジェクトを返します。
     * @param uriPrefix Uriの文字列
     * @return containerのオブジェクト(無い場合はnull)
     */
    public static AbstractReflowableEpubContainer getContainer(String uriPrefix) {
        synchronized(containers) {
            return containers.get(uriPrefix);
        }
    }

    /**
     * Returns the text after the last dot of the last path segment, ignoring anything after the
     * last '?'. Examples: ".../OEBPS/a.mp4?x=1" gives "mp4", "book.tar.gz" gives "gz", and "dir/",
     * "dir/readme", null or empty input all give "". A '?' at index 0 is not treated as a query.
     */
    public static String getFileExtension(String path) {
        if ((null == path) || (0 >= path.length())) {
            return "";
        }

        int queryStartIndex = path.lastIndexOf('?');
        if (0 < queryStartIndex) {
            path = path.substring(0, queryStartIndex);
        }

        int lastSlashIndex = path.lastIndexOf('/');
        if (0 <= lastSlashIndex) {
            path = path.substring(lastSlashIndex + 1);
        }

        if (0 >= path.length()) {
            return "";
        }

        int lastDotIndex = path.lastIndexOf('.');
        if (0 <= lastDotIndex) {
            return path.substring(lastDotIndex + 1);
        } else {
            return "";
        }
    }

    /**
     * Keyed by the prefix string of each UriConverter; every access is synchronized on the map
     * itself.
     */
    private static final Map<String, AbstractReflowableEpubContainer> containers = new WeakHashMap<String, AbstractReflowableEpubContainer>();
    /**
     * Next counter for a prefix, touched only inside synchronized (containers).
     */
    private static       int                                          uriCounter;

    /**
     * キャッシュ作成時に最低限残しておく空き容量
     */
    private static final long MINIMUM_FREE_SPACE_BYTES = 10 * 1024 * 1024;

    /**
     * 読み書きに使用するバッファの最大サイズ
     */
    private static final int BUFFER_SIZE = 10240;

    /**
     * キャッシュするファイルの拡張子を保持するSet
     */
    private static final Set<String> mediaExtensions = new HashSet<String>();

    /**
     * "uriプレフィックス"をキーとしてアクセス済みのキャッシュファイルを保持するMap
     */
    private static final Map<String, File> cachedFiles = new HashMap<String, File>();

    // 初期設定要素
    static {
        // キャッシュ対象のメディアファイルの拡張子
        mediaExtensions.add("m4v");
        // Extensions are compared exactly as getFileExtension returns them, so matching is
        // case-sensitive and "MP4" is not cached.
        mediaExtensions.add("3gp");
        mediaExtensions.add("mp4");
        mediaExtensions.add("m4a");
        mediaExtensions.add("aac");
        mediaExtensions.add("ts");
        mediaExtensions.add("flac");
        mediaExtensions.add("mp3");
        mediaExtensions.add("mid");
        mediaExtensions.add("xmf");
        mediaExtensions.add("mxmf");
        mediaExtensions.add("rtttl");
        mediaExtensions.add("rtx");
        mediaExtensions.add("ota");
        mediaExtensions.add("imy");
        mediaExtensions.add("ogg");
        mediaExtensions.add("mkv");
        mediaExtensions.add("wav");
        mediaExtensions.add("webm");
    }

    private static final String CONTENT_URI_BASE = "content://";
    private static final String CONTENT_URI_PATH = "/content/";
    private static final String CONTENT_URI_AUTHORITY_SUFFIX = ".ocfcontentprovider";

    // createPipeの有無でAssetFileDescriptorの作成方法を判別するためのメソッド
    static final Method createPipeMethod;
    /**
     * getFileDescriptor is looked up only when createPipe is absent, so at most one of the two
     * fields is non-null; openAssetFile tests createPipeMethod to choose the pipe or the
     * MemoryFile path.
     */
    static final Method getFileDescriptorMethod;
    static {
        Method methodCreatePipe = null;
        Method methodGetFileDescriptor = null;

        try {
            methodCreatePipe = ParcelFileDescriptor.class.getMethod("createPipe");
        } catch (NoSuchMethodException ignore) {
            // メソッドが存在しないケース
        }

        if (null == methodCreatePipe) {
            try {
                methodGetFileDescriptor = MemoryFile.class.getMethod("getFileDescriptor");
            } catch (NoSuchMethodException ignore) {
                // メソッドが存在しないケース(未想定)
            }
        }

        createPipeMethod = methodCreatePipe;
        getFileDescriptorMethod = methodGetFileDescriptor;
    }

    private static String buildBaseUri(String packageName) {
        return CONTENT_URI_BASE + packageName + CONTENT_URI_AUTHORITY_SUFFIX + CONTENT_URI_PATH;
    }

    /**
     * OcfContentProviderにアクセスするcontentUriから、Uriのプレフィックスを取得します。
     * contentUri=content://"packageName".ocfcontentprovider/content/"uriCounterNq"/"FilePath"
     * prefix="uriCounterNq"/部分を含めて返す。
     * @param packageName コンテンツURIのドメイン部を生成するために指定するパッケージ名
     * @param fullBookPath contentUriの文字列
     * @return プレフィックス(取得できない場合はnull)
     */
    private static String getUriPrefix(String packageName, String fullBookPath) {
        int baseLength = buildBaseUri(packageName).length();
        int index      = fullBookPath.indexOf('/', baseLength);
        if (0 > index) {
            return null;
        }
        return fullBookPath.substring(0, index + 1);
    }

    /**
     * キャッシュしてあるファイルを削除します。
     *
     * @param packageName コンテンツURIのドメイン部を生成するために指定するパッケージ名
     * @param uriString FullBookPathパスのプレフィクス
     */
    private static void removeCachedFiles(String packageName, String uriString) {
        synchronized(cachedFiles) {
            // キャッシュから対象ファイルを削除する
            Iterator<Entry<String, File>> iterator = cachedFiles.entrySet().iterator();
            // Deletes every cached file whose URI key has the given prefix, removing through the
            // iterator so the map can change during the loop.
            while (iterator.hasNext()) {
                Entry<String, File> entry = iterator.next();
                if (uriString.equals(getUriPrefix(packageName, entry.getKey()))) {
                    iterator.remove();
                    entry.getValue().delete();
                }
            }
        }
    }

    @Override
    public boolean onCreate() {
        // content provider起動時一時フォルダファイルを削除する
        cleanTempDirectory();
        return false;
    }

    @Override
    public String getType(Uri uri) {
        // Providerを使う場合は必要
        return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String uriString = uri.toString();
        String baseUri   = buildBaseUri(getContext().getPackageName());
        // Rejects URIs with another authority or path before the container map is touched.
        if (! uriString.startsWith(baseUri)) {
            throw new FileNotFoundException(uriString);
        }
        // The '/' after the counter ends the container prefix, which must match the registered key
        // exactly, trailing '/' included.
        int slashAfterContainerUri = uriString.indexOf('/', baseUri.length());
        if (0 > slashAfterContainerUri) {
            throw new FileNotFoundException(uriString);
        }

        AbstractReflowableEpubContainer container = getContainer(uriString.substring(0, slashAfterContainerUri + 1));
        // A container that was unregistered or dropped from the weak map gives
        // FileNotFoundException rather than null.
        if (null == container){
            throw new FileNotFoundException("container closed");
        }

        String filePath = uri.getPath();
        assert filePath.startsWith(CONTENT_URI_PATH);
        // uri.getPath() starts at "/content/", so subtracting the scheme-and-authority length maps
        // the string index to a path index. With package p, the URI base + "3/OEBPS/a.mp4" has
        // that slash at 40 and the authority part is 30 long, so /content/3/OEBPS/a.mp4 is cut at
        // 40 - 30 + 1 = 11, giving OEBPS/a.mp4. getPath returns decoded text, so escapes added by
        // toContentUri are undone.
        filePath = filePath.substring(slashAfterContainerUri - (baseUri.length() - CONTENT_URI_PATH.length()) + 1);

        try {
            // The size is read first because every delivery path needs it up front: as the buffer
            // cap, the MemoryFile length, and the declared length of the returned descriptor.
            long contentSize = container.getFileSize(filePath);
            if (contentSize < 0) {
                throw new FileNotFoundException("getContentSize returned negative");
            }
            InputStream inputStream = container.openStream(filePath);
            if (inputStream == null) {
                throw new FileNotFoundException("openContent returned null");
            }
            // メディアファイルの場合はキャッシュファイル経由で返す
            String extension = getFileExtension(uriString);
            // The extension is taken from the full URI string, and a cached copy is reused for the
            // same full URI.
            if (mediaExtensions.contains(extension)) {
            	return openCachedMedia(inputStream, contentSize, uriString);
        	}

            if (null == createPipeMethod) {
                // MemoryFile経由でAssetFileDescriptorを作成する
                return openViaMemoryFile(inputStream, contentSize);
            } else {
                // Pipe経由でAssetFileDescriptorを作成する
                return openViaPipe(inputStream, contentSize);
            }
        } catch (IOException e) {
            // Read failures become the FileNotFoundException that openAssetFile declares, with the
            // cause kept.
            FileNotFoundException exception = new FileNotFoundException(uri.toString());
            exception.initCause(e);
            throw exception;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    /**
     * 一時ディレクトリクリーンアップ処理.<br>
     * 一時ファイルが格納されているディレクトリを参照し、
     * 残っている一時ファイルを削除する.<br>
     */
    private void cleanTempDirectory() {
        File directory = getTempDirectory();
        // Deletes the directory's direct children and the directory itself, then recreates it, so
        // files left by an earlier process are removed before any request.
        if (directory.exists()) {
            MarsLog.logNoop("Video Directory exists");
            File[] childFiles = directory.listFiles();
            for (File file : childFiles) {
            	MarsLog.logNoop("Video delete %s", file.getPath());
                file.delete();
            }
            directory.delete();
        }
        directory.mkdir();
    }

    /**
     * 一時ファイルを保存するディレクトリを取得するメソッド
     * @return 一時ファイルを保存するディレクトリ
     */
    private File getTempDirectory() {
        // Cache files live in epub_media_temp under the app data directory.
        return new File(getContext().getApplicationInfo().dataDir, "epub_media_temp");
    }

    /**
     * 指定したバイト数の空き容量を確保します。
     * 不要なキャッシュファイルを削除して、空き容量の確保を試みます。
     *
     * @param requiredSize 必要な空き容量(bytes)
     * @return true 指定した大きさの空き容量が空いた。
     */
    private boolean ensureCacheSpace(long requiredSize) {
        // Deletes cached files in the HashMap's iteration order, which follows neither age nor
        // access, checking the free space reported by stat against requiredSize plus the 10 MiB
        // reserve before each deletion. It returns true as soon as that holds, otherwise the same
        // check once the cache is empty. Example: a 50 MiB file needs 60 MiB reported free.
        synchronized (cachedFiles) {
            StatFs stat = new StatFs(getTempDirectory().getAbsolutePath());
            Iterator<Entry<String, File>> iterator = cachedFiles.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, File> entry = iterator.next();
                if (getAvailableBytes(stat) >= requiredSize + MINIMUM_FREE_SPACE_BYTES) {
                    MarsLog.logNoop("cache reduced.");
                    return true;
                }
                MarsLog.logNoop("removing cache : %s", entry.getKey());
                (entry.getValue()).delete();
                iterator.remove();
            }
            MarsLog.logNoop("reducing cache : %b",getAvailableBytes(stat) >= requiredSize + MINIMUM_FREE_SPACE_BYTES );
            return getAvailableBytes(stat) >= requiredSize + MINIMUM_FREE_SPACE_BYTES;
        }
    }

    private long getAvailableBytes(StatFs stat) {
    // Both casts come before the multiply so large volumes do not overflow int: 2,000,000 blocks
    // of 4096 bytes is 8,192,000,000 bytes.
    return (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
    }

    /**
     * 指定したuriに対して、キャッシュ済みのファイルを取得します。
     *
     * @param uri キャッシュファイルを取得するuri。
     * @return キャッシュファイル。
     */
    private File getCachedFile(String uri) {
        // Only called inside synchronized (cachedFiles), from openCachedMedia.
        return cachedFiles.get(uri);
    }

    /**
     * uriに対して、キャッシュ済みのファイルを保持します。
     *
     * @param uri キャッシュファイルを取得するuri。
     * @param cacheFile uriに対してキャッシュするファイル。
     */
    private void putCachedFile(String uri, File cacheFile) {
        cachedFiles.put(uri, cacheFile);
    }

    /**
     * 引数のInputStreamをファイル出力して出力ファイルを返します。
     * @param inputStream Epub内のコンテントを取得するInputStream
     * @return 出力ファイル
     * @throws IOException 書き込みに失敗した場合
     */
    private File writeToTempFile(InputStream inputStream, long contentSize) throws IOException {
        // The buffer is capped at the content size, so a 300-byte entry uses a 300-byte buffer;
        // with size 0 the buffer is empty, read returns 0 and the file stays empty.
        int bufferSize = (BUFFER_SIZE > contentSize) ? (int) contentSize : BUFFER_SIZE;
        MarsLog.logNoop("Video write to file");
        File tempFile = null;
        FileOutputStream fileOutputStream = null;
        byte buffer[] = new byte[bufferSize];
        try {
            // createTempFile gives each copy a unique name starting with "epub" in the cache
            // directory.
            tempFile = File.createTempFile("epub", null, getTempDirectory());
            fileOutputStream = new FileOutputStream(tempFile);
            int readedSize;
            while ((readedSize = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, readedSize);
            }
            inputStream.close();
            fileOutputStream.close();

            return tempFile;
        } catch (IOException e) {
            // On failure the partial file is deleted before rethrowing, so only complete copies
            // reach putCachedFile.
            if (null != tempFile) {
                tempFile.delete();
            }
            throw e;
        }
    }

    /**
     * メディアファイルのキャッシュファイルを取得してAssetFileDescriptorを返します。
     * @param inputStream Epub内のコンテントを取得するInputStream。
     * @return キャッシュファイルを参照するAssetFileDescriptor
     * @throws IOException キャッシュファイルの作成または読み込みに失敗した場合
     */
    private AssetFileDescriptor openCachedMedia(InputStream inputStream, long contentSize, String uri) throws IOException {
        // Lookup, space check, copy and insert all run under one lock, so two requests for the
        // same URI cannot both copy it; the second waits, then opens the first one's file.
        synchronized (cachedFiles) {
            File cacheFile = getCachedFile(uri);
            if (cacheFile == null) {
                // キャッシュがまだ存在していない場合は容量を確保して必要な動画ファイルのキャッシュを作成
                ensureCacheSpace(contentSize);
                cacheFile = writeToTempFile(inputStream, contentSize);
                putCachedFile(uri, cacheFile);
            }

            // The descriptor covers the file from offset 0 for the size the container reported.
            ParcelFileDescriptor pdf = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pdf, 0, contentSize);
        }
    }

    /**
     * InputStreamの内容をMemoryFileに書き込み、
     * そのファイルディスクリプタからAssetFileDescriptorを返す
     * @param inputStream Epub内のコンテントを取得するInputStream。
     * @return MemoryFileを参照するAssetFileDescriptor
     * @throws IOException 読み込みに失敗した場合
     */
    private AssetFileDescriptor openViaMemoryFile(InputStream inputStream, long contentSize) throws IOException {
        int bufferSize = (BUFFER_SIZE > contentSize) ? (int) contentSize : BUFFER_SIZE;
        byte buffer[] = new byte[bufferSize];

        // The MemoryFile is sized from contentSize cast to int, and each chunk is written at the
        // running offset readed.
        MemoryFile memoryFile = new MemoryFile(null, (int) contentSize);

        int readed = 0;
        int bufferedSize = 0;
        while ((bufferedSize = inputStream.read(buffer)) > 0) {
            memoryFile.writeBytes(buffer, 0, readed, bufferedSize);
            readed += bufferedSize;
        }
        inputStream.close();

        // The Parcel round trip turns the MemoryFile's plain FileDescriptor, fetched by
        // reflection, into the ParcelFileDescriptor that AssetFileDescriptor takes; reading starts
        // at position 0, where it was written.
        Parcel parcel = Parcel.obtain();
        try {
            FileDescriptor fileDescriptor = null;
            if (null != getFileDescriptorMethod) {
                fileDescriptor = (FileDescriptor) getFileDescriptorMethod.invoke(memoryFile);
            } else {
                MarsLog.logErrorMessage("GET_FILE_DESCRIPTOR = null");
            }
            parcel.writeFileDescriptor(fileDescriptor);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        memoryFile.close();

        // parcelの先頭からディスクリプタを読み出す
        parcel.setDataPosition(0);
        ParcelFileDescriptor fileDescriptor = parcel.readFileDescriptor();
        parcel.recycle();
        return new AssetFileDescriptor(fileDescriptor, 0, contentSize);
    }

    private static AssetFileDescriptor openViaPipe(InputStream inputStream, long contentSize) throws IOException {
        // pipe[0] is the read end given to the caller, and pipe[1] is the write end fed by
        // writeToPipe.
        final ParcelFileDescriptor[] pipe = createPipe();
        ParcelFileDescriptor outFd = pipe[1];
        // Writing happens on another thread because a pipe buffers only a limited amount; filling
        // it here would block before the reader ever got the descriptor.
        writeToPipe(contentSize, inputStream, outFd);
        return new AssetFileDescriptor(pipe[0], 0, contentSize);
    }

    /**
     * リフレクション経由でParcelFileDescriptor.createPipe()を呼び出します。
     *
     * @return 読み込み側と書き込み側のファイルディスクリプタ
     */
    private static ParcelFileDescriptor[] createPipe() {
        try {
            // createPipe is static, so the target is null; its own runtime exceptions and errors
            // are rethrown unchanged, and checked ones become UndeclaredThrowableException.
            return (ParcelFileDescriptor[]) createPipeMethod.invoke(null);
        } catch (IllegalAccessException e) {
            MarsLog.logException(e);
            throw new IllegalAccessError(createPipeMethod.toString());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new UndeclaredThrowableException(cause,createPipeMethod.toString());
        }
    }

    /**
     * InputStreamの内容を別スレッドでpipeに書き込む。
     * @param contentSize 本体サイズ
     * @param inputStream Epub内のコンテントを取得するInputStream
     * @param outFd AssetFileDescriptorにセットするpipeのファイルディスクリプタ
     * @throws IOException pipeのクローズに失敗した場合
     */
    private static void writeToPipe(final long contentSize, final InputStream inputStream,
            final ParcelFileDescriptor outFd) throws IOException {

            // Empty content closes the write end at once so the reader sees end of file; this also
            // keeps the thread's buffer size above zero, as its assertion expects.
            if (contentSize == 0) {
            outFd.close();
            return;
            }

            // Closing this stream also closes outFd, which is how the reader learns the data has
            // ended.
            final ParcelFileDescriptor.AutoCloseOutputStream output =
            new ParcelFileDescriptor.AutoCloseOutputStream(outFd);

            new Thread("OcfContentProvider pipe writer") {
                    @Override
                    public void run() {
                        int size = (BUFFER_SIZE > contentSize) ? (int) contentSize : BUFFER_SIZE;
                        assert 0 < size;
                    try {
                        byte buffer[] = new byte[size];
                        while (true) {
                            int len = inputStream.read(buffer);
                            if (0 > len) {
                                break;
                            }
                            output.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        // A broken pipe means the reader closed its end early; that ends the copy
                        // without logging.
                        if (!"Broken pipe".equals(e.getMessage())) {
                            MarsLog.logException(e);
                        }
                    }finally{
                        // Both streams are closed whatever happened, and a close failure is
                        // ignored so it cannot skip the other close.
                        try {
                        inputStream.close();
                        } catch (IOException e) {}
                        try {
                        output.close();
                        } catch (IOException e) {}
                    }
                    }
            }.start();
    }
}
