/*
 * Sets prepaginatedMeta from a matching meta's text. When true, itemrefs read afterwards default
 * to prepaginated even without a viewport or an image item.
 */
package com.talbeza.bookreader.container;

/**
 * meta 要素の値から prepaginatedMeta を設定するハンドラ。
 */
class PrepaginatedHandler extends OpfPackageDocument.MetaPropertyHandler
{
    OpfPackageDocument document;

    protected PrepaginatedHandler(OpfPackageDocument document) {
        document.super("http://www.access-company.com/2012/layout#prepaginated");
        this.document = document;
    }

    @Override
    protected void onText(String text) {
        document.prepaginatedMeta = Boolean.parseBoolean(text);
    }
}
