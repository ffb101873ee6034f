package jp.welvimex.android.chogazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * ページの情報保持用のインターフェースです.
 */
public interface PageItem {

    /**
     * IDを返します.
     */
    @NonNull
    String getPageId();

    /**
     * CFIを返します.
     */
    @NonNull
    Cfi getCfi();

    /**
     * 名前を返します.
     */
    @NonNull
    String getLocation();

    /**
     * リンクのリージョンマップを返します.
     */
    @Nullable
    ClickableMap getClickableMap();
}
