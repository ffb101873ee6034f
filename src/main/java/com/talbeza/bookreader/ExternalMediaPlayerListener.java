package com.talbeza.bookreader;

import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * Each callback identifies media by its internal content ID. Start and stop also pass the media
 * URI.
 */
public interface ExternalMediaPlayerListener {
	/** 
	 * メディアプレイヤーで再生位置が変わると呼び出されるメソッド
	 * @param mediaInternalId コンテンツの内部ID
	 * @param currentPosition 再生位置
	 */
	void onPositionChanged(@NonNull String mediaInternalId, float currentPosition);
    /** 
     * メディアプレイヤーで再生を開始すると呼び出されるメソッド
     * @param mediaInternalId コンテンツの内部ID
     * @param data メディアのURI
	 */
	void onPlayStarted(@NonNull String mediaInternalId, @NonNull Uri data);

	/** 
	 * メディアプレイヤーで再生を中止すると呼び出されるメソッド
	 * @param mediaInternalId コンテンツの内部ID
	 * @param data メディアのURI
	 */
	void onPlayStopped(@NonNull String mediaInternalId, @NonNull Uri data);
}
