/*
 * A single callback, invoked whenever the viewer asks for another vsync.
 */
package jp.welvimex.android.mars.core;

interface ViewerVsyncRequestListener {
    void onVsyncRequested();
}
