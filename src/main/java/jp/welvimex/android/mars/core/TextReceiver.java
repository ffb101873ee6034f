/*
 * Two callbacks: reset, and receive with a non-null text string.
 */
package jp.welvimex.android.mars.core;

import android.support.annotation.NonNull;

public interface TextReceiver {
    void reset();

    void receive(@NonNull String text);
}
