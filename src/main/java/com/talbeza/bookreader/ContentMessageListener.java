package com.talbeza.bookreader;

import java.util.EventListener;

/**
 * コンテンツからのメッセージを受け取るリスナ。BookPageView delivers no message to it yet.
 */
public interface ContentMessageListener extends EventListener {
}
