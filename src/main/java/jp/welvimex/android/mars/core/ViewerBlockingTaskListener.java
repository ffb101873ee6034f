/*
 * Notified when a blocking task finishes and, through a separate callback, when a non-blocking one
 * does.
 */
package jp.welvimex.android.mars.core;

interface ViewerBlockingTaskListener {
    void onFinishBlockingTask();

    void onFinishNonBlockingTask();
}
