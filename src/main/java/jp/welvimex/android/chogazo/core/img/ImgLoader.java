/*
 * Bitmap loader that treats each url as a local file path and opens it with FileInputStream; close
 * passes on to release from AbstractBitmapLoader.
 */
package jp.welvimex.android.chogazo.core.img;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;

/**
 * ImgLoaderクラスです。ImgLoaderはImgBook内で使用するローダです。
 */
public class ImgLoader extends AbstractBitmapLoader {


    /* *** OVERRIDE AbstractBitmapLoader *** */

    /**
     * ストリームを開く。
     *
     * @param url ファイルのパス。
     * @return ストリーム。
     * @throws IOException ファイルを開けなかった場合。
     */

    @Override
    @Nullable
    public InputStream openInputStream(@NonNull String url) throws IOException {
        // A missing or unreadable path throws FileNotFoundException; the caller owns the returned
        // stream and must close it.
        return new FileInputStream(url);
    }

    /**
     * loaderの終了
     */
    @Override
    public void close() {
        release();
    }
}
