package jp.welvimex.android.chogazo.core.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmapをキャッシュするためのクラスです。<br>
 * サイズの算出方法を変えたいときにはこのクラスを継承してcomputeSizeKbをオーバーライドした派生クラスを使用します。
 *
 * @param <T> キャッシュするBitmapと関連づけられたキーの型。
 */
public class BitmapCache<T> extends LruCache<T, Bitmap> {
    /**
     * コンストラクタです。<br>
     * 1アイテムのサイズはbitmap.getRowBytes() * height / 1024 で計算されます。
     * 単位KB。
     *
     * @param maxSize メモリのサイズ。単位KB。
     */
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(T key, Bitmap value) {
        // The units must match maxSize, which is in KB. The result must also stay the same while
        // the entry is cached, as LruCache requires.
        return computeSizeKb(key, value);
    }

    /**
     * LruCacheからKeyと一緒に呼び出されます。このクラスではKeyは未使用ですが、派生クラスではKeyを使うことができます。<br>
     *
     * @param key    LruCacheから指定されたKey。
     * @param bitmap LruCacheから指定されたBitmap。
     * @return KB単位で算出したサイズ。
     */
    protected int computeSizeKb(T key, Bitmap bitmap) {
        // Example: a 1000x1000 ARGB_8888 bitmap has rowBytes 4000, and 4000*1000/1024 = 3906 KB.
        // Integer division makes bitmaps under 1 KB count as 0.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }
}
