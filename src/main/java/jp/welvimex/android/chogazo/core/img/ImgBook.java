/*
 * Book whose pages are ImgPageItem objects that all report the book's shared basePath as their
 * location and id; a file-based ImgLoader reads the images. Sheet data is held in mSheets, and the
 * page count equals the number of sheets. Each ImgPageItem reaches its book through the book field
 * and exposes a PageIdCfi that reads the page id lazily, so a change to basePath shows up in every
 * item's CFI.
 */
package jp.welvimex.android.chogazo.core.img;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.SimpleCfi;

/**
 * ImgBookクラスです。
 */
public class ImgBook extends Book {

	/**
	 * ImgLoaderのインスタンス。
	 */
	private ImgLoader mImgLoader = new ImgLoader();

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
		return mSheets.size();
	}

    @NonNull
    @Override
	public List<SheetItem> getSheetItems() {
		// Returns a shallow copy, so callers can add or remove entries without altering mSheets,
		// though the SheetItem objects themselves are shared.
		return (ArrayList<SheetItem>) mSheets.clone();
	}

    @NonNull
    @Override
	protected BitmapLoader getBitmapLoader() {
		return mImgLoader;
	}

    /**
     * ImgBookのページを表すクラスです。
     */
    static class ImgPageItem implements PageItem {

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
        private Cfi mCfi = new PageIdCfi(this);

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
            // The book field must be assigned before this call, since the location is read through
            // it.
            return book.basePath;
        }

        /**
         * ImgBook instance.
         */
        ImgBook book;
    }

    /**
     * ImgBookのページのページ識別文字列を値とするCFIです。
     */
    static class PageIdCfi extends SimpleCfi {
        ImgPageItem item;

        PageIdCfi(ImgPageItem item) {
            this.item = item;
        }

        @NonNull
        @Override
        public String getValue() {
            // The value tracks item's page id.
            return this.item.getPageId();
        }
    }

}
