/*
 * Shows a progress dialog while a book downloads and returns a promise for the result; books
 * already complete resolve at once with no dialog. Otherwise it subscribes to the downloader's
 * event bus, follows task events for this book's permit key, and closes the dialog when the task
 * completes or fails. The dismiss handler unsubscribes and settles the promise from the book's
 * status, so a user cancel rejects with null, while a failed task has already rejected with an
 * AppException.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;

import jp.velvaro.mdviewer.R;
import jp.welrovik.contentsdownloader.ContentDownloadTask;
import jp.welrovik.contentsdownloader.ContentsDownloader;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class AppDownloadDialog implements DialogInterface.OnDismissListener {

    private MaterialDialog progressDialog;
    private DeferredObject<Void, Exception, Void> deferred;
    private Context context;
    private AppBook book;

    AppDownloadDialog(@NonNull Context context, @NonNull AppBook book) {
        this.context = context;
        this.book = book;
    }

    public Promise<Void, Exception, Void> download() {
        if (book.getStatus() == AppBook.Status.COMPLETE) {
            return new DeferredObject<Void, Exception, Void>().resolve(null);
        }

        deferred = new DeferredObject<>();
        progressDialog = new MaterialDialog.Builder(context)
                .title(R.string.sequence_downloading)
                .cancelable(true)
                .dismissListener(this)
                .progress(false, 360).show();

        try {
            // EventBus throws on a second registration or an unknown unregistration; catching
            // keeps the dialog flow going.
            ContentsDownloader.getInstance().getEventBus().register(this);
        } catch(Exception ex) {
            // ignore
        }

        // Applies the current task's state right away instead of waiting for the next event; a
        // null task, meaning no download is running, is ignored.
        onTaskUpdate(book.getDownloadTask());

        return deferred;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            ContentsDownloader.getInstance().getEventBus().unregister(this);
        } catch(Exception ex) {
            // ignore
        }

        if (!deferred.isPending()) {
            return;
        }

        if (book.getStatus() != AppBook.Status.COMPLETE) {
            deferred.reject(null);
        } else {
            deferred.resolve(null);
        }
    }

    @Subscribe
    public void onTaskUpdate(ContentDownloadTask task) {
        if (task == null || task.getTaskId() == null || !task.getTaskId().equals(book.getPermitKey())) {
            return;
        }

        switch(task.getStatus()) {
            case Fail:
                // Rejecting before dismissing matters: onDismiss then finds the promise settled
                // and skips its status check, so the caller receives this exception.
                deferred.reject(new AppException(context, task.getException()));
                progressDialog.dismiss();
                break;
            case Completed:
                progressDialog.dismiss();
                break;
        }

        progressDialog.setProgress((int)(task.getProgress() * 360.0f));
    }
}
