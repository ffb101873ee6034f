/*
 * Request whose key SizeDispatcher hands to the loader; onSizeLoaded receives the loaded size on
 * that dispatcher's thread.
 */
package jp.welvimex.android.ramen;

import android.support.annotation.NonNull;

abstract class SizeRequest extends Request {

    private final String key;

    SizeRequest(@NonNull String key) {
        this.key = key;
    }

    String getKey() {
        return this.key;
    }

    abstract void onSizeLoaded(@NonNull Size size);

}
