package com.talbeza.bookreader;

/**
 * リンク領域に View を設置するプロバイダ。BookPageView does not use one yet.
 */
public interface LinkAreaHighlightViewProvider {
}
