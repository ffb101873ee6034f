/*
 * Stores a matching meta's parsed value in pageSpread. createSpreadLayoutSpec maps it to a default
 * spread, and every SpreadLayoutSpec built afterwards carries it.
 */
package com.talbeza.bookreader.container;

/**
 * meta 要素の値から見開き設定を設定するハンドラ。
 */
class PageSpreadHandler extends OpfPackageDocument.MetaPropertyHandler
{
    OpfPackageDocument document;

    protected PageSpreadHandler(OpfPackageDocument document) {
        document.super("http://www.access-company.com/2012/layout#page-spread");
        this.document = document;
    }

    @Override
    protected void onText(String text) {
        document.pageSpread = SpreadLayoutSpec.PageSpread.parse(text);
    }
}
