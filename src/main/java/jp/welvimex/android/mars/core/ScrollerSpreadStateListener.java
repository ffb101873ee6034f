/*
 * Receives a callback when the scroller's spread changes and when its primary spread is laid out.
 */
package jp.welvimex.android.mars.core;

interface ScrollerSpreadStateListener {
    void onSpreadChanged();

    void onPrimarySpreadLaidOut();
}
