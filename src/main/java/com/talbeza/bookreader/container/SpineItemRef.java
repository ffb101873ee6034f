package com.talbeza.bookreader.container;

/**
 * spine内のリソースの、レイアウトに関する指定のModel
 */
public interface SpineItemRef {
    /**
     * @return このリソースのレイアウトに関する指定
     */
    SpreadLayoutSpec getSpreadLayout();

    /**
     * @return spineに含まれるリソースか、補助的コンテンツか
     */
    boolean isLinear();

    /**
     * @return spine内のこのリソースに対応する、ManifestItem
     */
    ManifestItem getManifestItem();
}
