/*
 * Callback interface for page moves, plus the event it receives. PageChangeEvent is an immutable
 * record of the page left, the page reached, a stay time, and flags for first page, last page and
 * user origin. Its constructor is package-private, so only this package creates events.
 */
package com.talbeza.bookreader;

import android.support.annotation.NonNull;

import java.util.EventListener;

/**
 * ページ遷移のイベントを受け取るためのListener
 */
public interface PageChangeListener extends EventListener {
    /**
     * ページ遷移のイベントを受け取るメソッド。
     * 
     * @param event 移動したページ間の遷移情報を格納したイベント
     */
    void onPageChanged(@NonNull PageChangeEvent event);
    
    class PageChangeEvent {
    	
    	private final int oldPageNumber;
    	private final int newPageNumber;
        private final int stayTime;
    	private final boolean containsFirstPage;
    	private final boolean containsLastPage;
    	private final boolean isFromUser;
    	
    	PageChangeEvent(int oldPageNumber, int newPageNumber, int stayTime, boolean containsFirstPage, boolean containsLastPage, boolean isFromUser) {
    		super();
    		this.oldPageNumber = oldPageNumber;
    		this.newPageNumber = newPageNumber;
            this.stayTime = stayTime;
    		this.containsFirstPage = containsFirstPage;
    		this.containsLastPage = containsLastPage;
    		this.isFromUser = isFromUser;
    	}
    	
    	@NonNull
    	@Override
    	public String toString() {
            // Lists every field as name=value in declaration order, for logging.
            return "PageChangeEvent(" +
                    "oldPageNumber=" + oldPageNumber +
                    ", newPageNumber=" + newPageNumber +
                    ", stayTime=" + stayTime +
                    ", containsFirstPage=" + containsFirstPage +
                    ", containsLastPage=" + containsLastPage +
                    ", isFromUser=" + isFromUser +
                    ')';
    	}

        /**
         * 遷移先のページ番号を返します。
         *
         * @return 遷移先のページ番号。
         */
        public int getNewPageNumber() {
            return newPageNumber;
        }

        /**
         * 遷移先に最後のページが含まれるかどうか返します。
         *
         * @return 最後のページが含まれる場合true
         */
        public boolean getContainsLastPage() {
            return containsLastPage;
        }
    }
}
