/*
 * Loads named images for tiled display. loadSize reads only the header bounds from a fresh stream,
 * while loadTile decodes a rectangle through a BitmapRegionDecoder that is kept for the last name
 * and reused while tiles of the same image keep coming. Subclasses supply the streams. The cached
 * decoder and its name are guarded by this object's monitor, and release frees them.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.ramen.Calculator;
import jp.welvimex.android.ramen.CancelChecker;
import jp.welvimex.android.ramen.Size;

/**
 * 名前ごとのストリームから画像を読み込むローダです。<br>
 * タイルは画像の領域をデコードし、サイズは画像の境界だけを読み取ります。
 */
public abstract class AbstractBitmapLoader extends BitmapLoader {
    /** ストリームが開けなかった場合のエラーコードです。 */
    private static final int ERROR_NOT_FOUND = 1001;
    /** 読み込みやデコードに失敗した場合のエラーコードです。 */
    private static final int ERROR_IO = 1010;

    /** 直前に使ったデコーダと、その画像の名前です。 */
    @Nullable
    private BitmapRegionDecoder decoder;
    @Nullable
    private String decoderName;

    public AbstractBitmapLoader() {
    }

    /**
     * 名前に対応するストリームを開く
     *
     * @return ストリーム。存在しない場合はnull
     */
    @Nullable
    public abstract InputStream openInputStream(@NonNull String name) throws IOException;

    /**
     * 保持しているデコーダを解放する
     */
    public synchronized void release() {
        if (decoder != null) {
            decoder.recycle();
        }
        decoder = null;
        decoderName = null;
    }

    @Override
    protected void loadTile(@NonNull String name, @NonNull Rect loadArea, @NonNull Rect contentRect,
            @NonNull Bitmap bitmap, @Nullable CancelChecker checker) throws LoadError {
        if (isCancelled(checker)) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Calculator.calculateSampleSize(loadArea, contentRect);
        options.inPreferredConfig = bitmap.getConfig();
        // An exact power-of-two scale at the origin decodes straight into the target bitmap.
        boolean direct = Calculator.isIntegerScaleFit(loadArea, contentRect, bitmap);
        if (direct) {
            options.inBitmap = bitmap;
        }
        Bitmap region;
        // Fetching and using the decoder under one lock keeps release, or a switch to another
        // name, from recycling it in the middle of a decode.
        synchronized (this) {
            region = getDecoder(name).decodeRegion(loadArea, options);
        }
        // A null region becomes an I/O error with no cause attached.
        if (region == null) {
            throw new LoadError(ERROR_IO, name);
        }
        // Decoding straight into bitmap leaves nothing to copy; otherwise the temporary region is
        // scaled into contentRect with filtering and then recycled.
        if (region != bitmap) {
            new Canvas(bitmap).drawBitmap(region, null, contentRect, new Paint(Paint.FILTER_BITMAP_FLAG));
            region.recycle();
        }
    }

    @Nullable
    @Override
    protected Size loadSize(@NonNull String name, @Nullable CancelChecker checker) throws LoadError {
        InputStream in = null;
        try {
            in = openInputStream(name);
            // A missing stream gives a null size here, while getDecoder turns the same case into
            // ERROR_NOT_FOUND.
            if (in == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            // Only the bounds are decoded; BitmapFactory leaves them at -1 when the stream is not
            // a readable image, and this turns that into ERROR_IO.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new LoadError(ERROR_IO, name);
            }
            return new Size(options.outWidth, options.outHeight);
        } catch (IOException e) {
            throw new LoadError(ERROR_IO, name, e);
        } finally {
            // Runs on every path, including the null stream and both errors.
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * 名前の画像のデコーダを返す。別の名前の場合は作り直す
     */
    @NonNull
    private BitmapRegionDecoder getDecoder(@NonNull String name) throws LoadError {
        // Only a hit on the same name reuses the decoder, so at most one decoder is ever held.
        if (decoder != null && name.equals(decoderName)) {
            return decoder;
        }
        // release re-enters this object's monitor, which loadTile already holds at this point.
        release();
        InputStream in = null;
        try {
            in = openInputStream(name);
            if (in == null) {
                throw new LoadError(ERROR_NOT_FOUND, name);
            }
            decoder = BitmapRegionDecoder.newInstance(in, false);
        } catch (IOException e) {
            throw new LoadError(ERROR_IO, name, e);
        } finally {
            IoUtils.closeQuietly(in);
        }
        // decoderName is set only after a decoder exists, so any failure leaves both fields null
        // and the next tile retries the open.
        if (decoder == null) {
            throw new LoadError(ERROR_IO, name);
        }
        decoderName = name;
        return decoder;
    }
}
