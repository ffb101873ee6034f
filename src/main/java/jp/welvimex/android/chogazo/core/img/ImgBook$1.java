package jp.welvimex.android.chogazo.core.img;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;

/**
 * ImgBookのページを表すクラスです。
 */
class ImgBook$1 implements PageItem {

    /**
     * CFIを取得する。
     *
     * @return CFI(コンテントごと)
     */
    @NonNull
    @Override
    public Cfi getCfi() {
        return mCfi;
    }

    /**
     * CFIのインスタンスです。
     */
    private Cfi mCfi;

    /**
     * 必ずnullを返します。
     *
     * @return null。
     */
    @Override
    @Nullable
    public ClickableMap getClickableMap() {
        return null;
    }

    /**
     * ページ識別文字列を取得する。
     *
     * @return ページ識別文字列
     */
    @NonNull
    @Override
    public String getPageId() {
        // The page id is the location, which is the book's basePath, so every page of one book
        // reports the same id.
        return getLocation();
    }

    /**
     * コンテントを識別する値を取得する。
     *
     * @return コンテント
     */
    @NonNull
    @Override
    public String getLocation() {
        // book must be set before this is called.
        return book.basePath;
    }

    /**
     * ImgBook instance.
     */
    ImgBook book;
}
