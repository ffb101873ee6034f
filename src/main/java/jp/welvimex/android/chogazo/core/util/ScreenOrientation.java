/*
 * Screen orientations, each holding an int equal to the platform's ActivityInfo orientation
 * constant; for example, PORTRAIT is 1.
 */
package jp.welvimex.android.chogazo.core.util;

/**
 * 画面の向きを表す列挙型です。
 */
public enum ScreenOrientation {

    SCREEN_ORIENTATION_UNSPECIFIED(-1),
    SCREEN_ORIENTATION_PORTRAIT(1),
    SCREEN_ORIENTATION_LANDSCAPE(0),

    SCREEN_ORIENTATION_REVERSE_PORTRAIT(9),
    SCREEN_ORIENTATION_REVERSE_LANDSCAPE(8),
    ;

    public final int value;

    ScreenOrientation(int value) {
        this.value = value;
    }

}
