/*
 * Stores a matching meta's parsed value in metaDeviceOrientation. getDeviceOrientation falls back
 * to it only when both the itemref token and the rendition orientation meta leave the orientation
 * UNDEFINED.
 */
package com.talbeza.bookreader.container;

/**
 * meta 要素の値からデバイスの向きを設定するハンドラ。
 */
class MetaDeviceOrientationHandler extends OpfPackageDocument.MetaPropertyHandler
{
    OpfPackageDocument document;

    protected MetaDeviceOrientationHandler(OpfPackageDocument document) {
        document.super("http://www.access-company.com/2012/layout#device-orientation");
        this.document = document;
    }

    @Override
    protected void onText(String text) {
        document.metaDeviceOrientation = SpreadLayoutSpec.DeviceOrientation.parse(text);
    }
}
