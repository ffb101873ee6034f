package com.talbeza.bookreader;

/**
 * カスタムビューを隠すためのコールバックです。
 */
public interface CustomViewHiddenCallback {
}
