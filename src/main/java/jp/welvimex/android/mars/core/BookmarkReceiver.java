package jp.welvimex.android.mars.core;

import android.support.annotation.Nullable;

/**
 * ブックマーク検索結果の受け取りリスナ。
 *
 * @param <T> ブックマーク情報型。
 */
public interface BookmarkReceiver<T>
{
	/**
	 * ブックマーク情報を受け取った。
	 *
	 * @param bm ブックマーク
	 */
	void onReceive(@Nullable T bm);
}
