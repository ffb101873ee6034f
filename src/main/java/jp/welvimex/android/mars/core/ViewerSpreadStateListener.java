/*
 * Receives a request to load the adjacent spread and a notice that an immediate resize has
 * finished.
 */
package jp.welvimex.android.mars.core;

interface ViewerSpreadStateListener {
    void onLoadAdjacentSpread();

    void onFinishResizeImmediately();
}
