package com.talbeza.bookreader.container;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link InputStream}を取得するオブジェクト
 */
public interface StreamOpener {
    /**
     * {@link InputStream}を取得する.利用後はClient側でcloseすること
     * @param name パスの形式はコンテナによって異なる
     * @return nameに対応する{@link InputStream}
     * @throws IOException nameが存在しない場合やその他エラーの場合
     */
    InputStream openStream(@NonNull String name) throws IOException;
}
