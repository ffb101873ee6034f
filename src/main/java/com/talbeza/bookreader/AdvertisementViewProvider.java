package com.talbeza.bookreader;

import android.view.View;

/**
 * 広告をビューとして提供するプロバイダ
 */
public interface AdvertisementViewProvider {
    /**
     * ビューを作成する。
     *
     * @param deployment 広告の設定情報
     * @param width ビューの幅
     * @param height ビューの高さ
     */
    View createView(AdvertisementDeployment deployment, int width, int height);
}
