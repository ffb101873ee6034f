/*
 * Carries a request code, a result code and an optional Intent, the same values onActivityResult
 * receives, so a result can travel as an event object.
 */
package jp.velvaro.mdviewer.app;

import android.content.Intent;

public class ActivityResultEvent {
    public int requestCode;
    public int resultCode;
    public Intent data;

    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    /**
     * Used when no Intent goes with the result, leaving data null.
     */
    public ActivityResultEvent(int requestCode, int resultCode) {
        this(requestCode, resultCode, null);
    }
}
