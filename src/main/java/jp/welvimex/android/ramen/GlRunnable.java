package jp.welvimex.android.ramen;

import android.support.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGLスレッドで動作するRunnableです。
 */
public interface GlRunnable {

    /**
     * OpenGLスレッドで実行する処理を記述します。
     *
     * @param gl OpenGLのインターフェース
     */
    void runOnGl(@NonNull GL10 gl);

}
