/*
 * Keeps a matching meta's raw text in viewportProperty. Each later itemref parses it, and a
 * positive width or height makes that itemref prepaginated.
 */
package com.talbeza.bookreader.container;

/**
 * meta 要素の値を viewport 指定として保持するハンドラ。
 */
class ViewportPropertyHandler extends OpfPackageDocument.MetaPropertyHandler
{
    OpfPackageDocument document;

    protected ViewportPropertyHandler(OpfPackageDocument document) {
        document.super("http://www.idpf.org/vocab/rendition/#viewport");
        this.document = document;
    }

    @Override
    protected void onText(String text) {
        document.viewportProperty = text;
    }
}
