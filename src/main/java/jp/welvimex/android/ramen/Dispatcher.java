/*
 * Worker thread that takes requests one at a time from a blocking queue and passes each to the
 * subclass's dispatch. Cancelled requests are skipped. Any Throwable from dispatch goes to that
 * request's fail and the loop carries on, so quit is the way to stop it.
 */
package jp.welvimex.android.ramen;

import android.os.Process;
import android.support.annotation.NonNull;

import java.util.concurrent.BlockingQueue;

public abstract class Dispatcher<T extends Request> extends Thread {

    private final BlockingQueue<T> queue;

    private volatile boolean stopped = false;

    private final int priority;

    public Dispatcher(@NonNull BlockingQueue<T> queue, int priority) {
        this.queue = queue;
        this.priority = priority;
    }

    public void quit() {
        // The flag is set before the interrupt so that the catch around take sees it and leaves
        // the loop; volatile makes the write visible to the worker thread.
        this.stopped = true;
        this.interrupt();
    }

    @Override
    public void run() {
        // Runs on the worker thread, so the priority applies to it and not to the thread that
        // called start.
        Process.setThreadPriority(this.priority);

        T request;
        while (true) {
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                // 停止要求中でなければ割り込みを無視して待機を続ける。
                if (stopped) {
                    break;
                }
                continue;
            }

            try {
                if (request.isCancelled()) {
                    continue;
                }
                dispatch(request);
            } catch (Throwable e) {
                request.fail(e);
            }
        }
    }

    public abstract void dispatch(@NonNull T request) throws Throwable;

}
