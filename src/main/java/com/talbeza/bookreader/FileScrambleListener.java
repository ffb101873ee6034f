package com.talbeza.bookreader;

import android.support.annotation.NonNull;

import java.util.EventListener;

/**
 * 暗号化ファイルかどうかを判定するListener。
 */
public interface FileScrambleListener extends EventListener {
    /**
     * 暗号化ファイルかどうかを参照するメソッド。
     *
     * @param relPath 対象ファイルパス
     * @return true:暗号化ファイル false:暗号化されていないファイル
     */
    boolean isScrambled(@NonNull String relPath);
}
