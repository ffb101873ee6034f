package jp.welvimex.android.chogazo.core.img;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.SheetItem;

/**
 * ImgBookクラスです。
 */
public class ImgBook extends Book {

	/**
	 * ImgLoaderのインスタンス。
	 */
	private ImgLoader mImgLoader;

	/**
	 * ページの位置を表すパス。
	 */
	String basePath;

	/**
	 * シート情報。
	 */
	private ArrayList<SheetItem> mSheets;

	/* **** OVERRIDE Book **** */

    @Override
    public int getPageCount() {
		// This counts entries in mSheets, so a value is needed there before the first call.
		return mSheets.size();
	}

    @NonNull
    @Override
	public List<SheetItem> getSheetItems() {
		// This returns a shallow copy, so callers may change the list without touching mSheets.
		// The SheetItem objects themselves are shared.
		return (ArrayList<SheetItem>) mSheets.clone();
	}

    @NonNull
    @Override
	protected BitmapLoader getBitmapLoader() {
		return mImgLoader;
	}

}
