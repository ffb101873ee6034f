/*
 * Downloads one URI into a ".tmp" file beside the target and renames it into place when done,
 * resuming from the temp file's length with an HTTP Range header. Every status change goes through
 * setStatus, which notifies the owning ContentsDownloader so it can pick which task runs next. The
 * usual order is start (Wait, or Completed if the target already exists), then execute from the
 * downloader (Active), then finish or onFailure. OkHttp callbacks run on worker threads and post
 * their results to the handler, and each result is applied only if its call is still the task's
 * current call.
 */
package jp.welrovik.contentsdownloader;

import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * ダウンロードタスク.
 *
 */
public class ContentDownloadTask {
    /**
     * Starts as None; start, execute, cancel, suspend, setProgress, finish and onFailure move it.
     */
    private DLStatus status = DLStatus.None;
    private String taskId;
    /**
     * Set by a start I/O error, onFailure or a failed rename; start does not clear it on a retry.
     */
    private Exception exception;
    /**
     * A fraction from 0 to 1, changed in steps of 1/360 while downloading and set to 1 on
     * completion.
     */
    private float progress;

    private ContentsDownloader downloader;
    private Handler handler;
    private File file;
    private File tempFile;
    private Uri uri;
    /**
     * The call currently in flight; posted callbacks compare their own call against it and drop
     * results from calls that were cancelled and replaced.
     */
    private Call call;

    ContentDownloadTask(ContentsDownloader downloader, String taskId, File file, Uri uri) {
        this.downloader = downloader;
        this.taskId = taskId;
        this.file = file;
        this.uri = uri;
        this.tempFile = ContentsDownloader.getTempFile(file);
        // A Handler built with no arguments binds to the constructing thread's Looper, so every
        // posted result runs on that thread.
        this.handler = new Handler();
    }

    private void setStatus(DLStatus status) {
        this.status = status;
        this.downloader.onTaskUpdated(this);
    }

    public DLStatus getStatus() {
        return status;
    }

    public String getTaskId() {
        return taskId;
    }

    public Exception getException() {
        return exception;
    }

    public float getProgress() {
        return progress;
    }

    void start() {
        // Fail, Cancelled, Wait and None tasks may start again; Active and Completed ones are left
        // as they are.
        if (status == DLStatus.Active || status == DLStatus.Completed) {
            return;
        }
        this.progress = 0;
        // An existing target file counts as finished without any network request.
        if (file.exists()) {
            setStatus(DLStatus.Completed);
            return;
        }
        try {
            file.getParentFile().mkdirs();
            tempFile.getParentFile().mkdirs();
            // An existing temp file is kept so that execute can resume from its length.
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
            setStatus(DLStatus.Wait);
        } catch (IOException e) {
            e.printStackTrace();
            this.exception = e;
            setStatus(DLStatus.Fail);
        }
    }

    public void cancel() {
        if (status == DLStatus.Active) {
            call.cancel();
        }
        // The temp file is deleted even when the task is not active, so a later start downloads
        // from byte zero.
        tempFile.delete();
        setStatus(DLStatus.Cancelled);
    }

    void suspend() {
        if (status == DLStatus.Active) {
            call.cancel();
        }
        // Unlike cancel, suspend keeps the temp file, so the next execute resumes with a Range
        // request.
        setStatus(DLStatus.Wait);
    }

    void execute(OkHttpClient client) {
        if (status != DLStatus.Wait) {
            return;
        }
        // Cancels any earlier call before replacing it, so its loop stops and its posted results
        // fail the call check.
        if (this.call != null) {
            this.call.cancel();
        }

        Request.Builder builder = new Request.Builder();
        builder.url(uri.toString());

        Handler handler = this.handler;

        // For example, a 1000-byte temp file sends "Range: bytes=1000-".
        long localFileLength = tempFile.length();
        if (localFileLength > 0) {
            builder.header("Range", String.format("bytes=%d-", localFileLength));
        }

        Call call = client.newCall(builder.build());

        this.call = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // 接続失敗
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (call == ContentDownloadTask.this.call) {
                            ContentDownloadTask.this.onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                try {
                    // Any non-2xx status becomes a ContentDownloadException carrying the response.
                    if (!response.isSuccessful()) {
                        final Exception e = new ContentDownloadException(response);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (call == ContentDownloadTask.this.call) {
                                    ContentDownloadTask.this.onFailure(e);
                                }
                            }
                        });
                        return;
                    }

                    // Only 206 means the server honoured the Range; a 200 carries the whole body,
                    // so the file is overwritten (append false) and counting restarts at zero.
                    final boolean isPartial = response.code() == 206;
                    long fullContentLength, partialContentLength;
                    partialContentLength = response.body().contentLength();

                    InputStream body = response.body().byteStream();
                    // 部分取得の場合は既存の一時ファイルの続きから数える
                    long transferedBytes = isPartial ? tempFile.length() : 0;
                    // For example, 1000 bytes already on disk plus a 3000-byte partial body gives
                    // a total of 4000.
                    fullContentLength = partialContentLength + transferedBytes;

                    FileOutputStream out = new FileOutputStream(tempFile, isPartial);
                    byte[] buffer = new byte[4096];

                    float lastValue = 0;
                    // cancel, suspend or a newer execute cancels the call, which ends the loop
                    // between reads.
                    while (!call.isCanceled()) {
                        int downloadedSize = body.read(buffer);
                        if (downloadedSize == -1) {
                            break;
                        }
                        out.write(buffer, 0, downloadedSize);
                        transferedBytes += downloadedSize;
                        // Rounds down to 1/360 steps: 1000 of 4000 bytes gives 90/360 = 0.25, and
                        // progress is posted only when the step changes.
                        final float value = (int) ((float) transferedBytes / fullContentLength * 360) / 360.0f;
                        if (value != lastValue) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setProgress(value);
                                }
                            });
                        }
                        lastValue = value;
                    }
                    body.close();
                    out.close();

                    // This is posted even when the loop stops early; unless a newer call has
                    // replaced this one, finish decides from the status at that time.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (call == ContentDownloadTask.this.call) {
                                ContentDownloadTask.this.finish();
                            }
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (call == ContentDownloadTask.this.call) {
                                ContentDownloadTask.this.onFailure(e);
                            }
                        }
                    });
                }
            }
        });
        // Active is set right after enqueueing; the posted callbacks take effect only while the
        // status is still Active.
        setStatus(DLStatus.Active);
    }

    /**
     * A failure that arrives after the task left Active, for example after cancel or suspend, is
     * ignored.
     */
    void onFailure(Exception e) {
        if (status != DLStatus.Active) {
            return;
        }
        e.printStackTrace();
        this.exception = e;
        setStatus(DLStatus.Fail);
    }

    /**
     * Re-setting Active is how a progress change reaches the downloader and the event bus.
     */
    void setProgress(float value) {
        if (status != DLStatus.Active) {
            return;
        }
        this.progress = value;
        setStatus(DLStatus.Active);
    }

    void finish() {
        // A download that was cancelled while its data was still arriving has its temp file
        // removed here.
        if (status == DLStatus.Cancelled) {
            tempFile.delete();
            return;
        }
        if (status != DLStatus.Active) {
            return;
        }
        // Removes any existing target and recreates its parent directories before moving the temp
        // file into place.
        file.delete();
        file.getParentFile().mkdirs();
        if (!tempFile.renameTo(file)) {
            this.exception = new IOException("ファイルの移動に失敗しました");
            setStatus(DLStatus.Fail);
            return;
        }
        // Forced to 1 because the rounded progress steps can stop below it.
        this.progress = 1.0f;
        setStatus(DLStatus.Completed);
    }

    @Override
    public boolean equals(Object o) {
        // Tasks are equal when they write the same target file, whatever their ids; queue.remove
        // in the downloader relies on this.
        if (o instanceof ContentDownloadTask) {
            return file.equals(((ContentDownloadTask) o).file);
        }
        return super.equals(o);
    }

    @Override
    public String toString() {
        return "ContentDownloadTask{" +
                "status=" + status +
                ", id=" + taskId +
                ", progress=" + progress +
                ", exception=" + exception +
                '}';
    }
}
