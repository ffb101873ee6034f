/*
 * Process-wide downloader that init creates and getInstance returns; getInstance returns null
 * before init. It keeps a queue of tasks, an EventBus and an OkHttpClient with its own dispatcher.
 * download and restart move a task to the front of the queue and start it. Each status change then
 * reaches onTaskUpdated, which drops finished tasks, posts the task on the event bus and lets at
 * most one task run.
 */
package jp.welrovik.contentsdownloader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.common.base.Objects;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

import org.greenrobot.eventbus.EventBus;

/**
 * ダウンローダ.
 *
 */
public class ContentsDownloader {

    private Context context;
    private Handler handler;
    private EventBus eventBus;
    private LinkedList<ContentDownloadTask> queue;
    private OkHttpClient client;

    private static ContentsDownloader instance;

    public static void init(Context context) {
        instance = new ContentsDownloader(context);
    }

    public static ContentsDownloader getInstance() {
        return instance;
    }

    private ContentsDownloader(Context context) {
        this.context = context;
        this.handler = new Handler();
        queue = new LinkedList<>();
        eventBus = new EventBus();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // With an unbounded LinkedBlockingQueue, the ThreadPoolExecutor stays at its 2 core
        // threads; these are non-daemon threads kept alive for 60 seconds.
        builder.dispatcher(
            new Dispatcher(
                new ThreadPoolExecutor(2, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), Util.threadFactory("OkHttp Dispatcher", false))));

        client = builder.build();
    }

    public ContentDownloadTask download(@NonNull String taskId, File file, Uri uri) {
        // An existing task with the same id is reused, and the file and uri passed here are
        // ignored for it.
        ContentDownloadTask task = findTask(taskId);
        if (task == null) {
            task = new ContentDownloadTask(this, taskId, file, uri);
        } else {
            queue.remove(task);
        }
        // The front of the queue is scanned first in onTaskUpdated, so this task takes the single
        // slot from a running one.
        queue.addFirst(task);
        task.start();

        return task;
    }

    public void restart(ContentDownloadTask task) {
        if (task == null || task.getStatus() == DLStatus.Completed) {
            return;
        }
        queue.remove(task);
        queue.addFirst(task);
        task.start();
    }

    public void cancelAll() {
        // Iterates over a copy because each cancel reaches onTaskUpdated, which removes the task
        // from the queue.
        for (ContentDownloadTask task : new LinkedList<>(queue)) {
            task.cancel();
        }
        queue.clear();
    }

    public ContentDownloadTask findTask(String taskId) {
        for (ContentDownloadTask task : queue) {
            // Objects.equal also matches a null id.
            if (Objects.equal(task.getTaskId(), taskId)) {
                return task;
            }
        }
        return null;
    }

    public void cancel(String taskId) {
        ContentDownloadTask task = findTask(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    void onTaskUpdated(final ContentDownloadTask t) {
        switch (t.getStatus()) {
            case Cancelled:
            case Completed:
                // Finished tasks leave the queue before the event is posted, so listeners see the
                // updated queue.
                queue.remove(t);
                break;
        }
        eventBus.post(t);

        // フェッチする
        int limit = 1;
        int activeCount = 0;

        // Example: after download(B) with A running, the queue is [B Wait, A Active]; B takes the
        // slot and execute is posted, then A is posted for suspend. Fail and None tasks neither
        // run nor count.
        for (final ContentDownloadTask queued : queue) {
            switch (queued.getStatus()) {
                case Active:
                    if (activeCount < limit) {
                        activeCount++;
                        continue;
                    }

                    // suspend and execute are posted, so they run only after this scan and the
                    // current setStatus call return.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            queued.suspend();
                        }
                    });
                    break;
                case Wait:
                    if (activeCount < limit) {
                        activeCount++;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                queued.execute(client);
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * For example, "docs/a.md" gives "docs/a.md.tmp" in the same directory.
     */
    public static File getTempFile(File file) {
        return new File(file.getPath() + ".tmp");
    }
}
