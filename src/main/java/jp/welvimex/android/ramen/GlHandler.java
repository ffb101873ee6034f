package jp.welvimex.android.ramen;

import android.support.annotation.NonNull;

/**
 * OpenGLスレッドで動作させたい処理をpostする機能を提供します。
 */
public interface GlHandler {

    /**
     * 引数の処理をOpenGLスレッドへ投げます。
     *
     * @param runnable 実行されるGLRunnable
     */
    void post(@NonNull GlRunnable runnable);

}
