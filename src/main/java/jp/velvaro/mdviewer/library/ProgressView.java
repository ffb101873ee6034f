/*
 * Shows a book's download state through the level of a PieProgressDrawable used as this view's
 * background. The level is -1 when there is no task or the task was cancelled, 361 when the book
 * is already present or its download has completed, and otherwise the task's progress times 360,
 * rounded. setBookId sets the starting level from local files or a queued task. While the view is
 * attached, task events posted on the downloader's event bus keep that level current.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.base.Objects;

import jp.velvaro.mdviewer.main.AppFile;
import jp.welrovik.contentsdownloader.ContentDownloadTask;
import jp.welrovik.contentsdownloader.ContentsDownloader;
import jp.welrovik.contentsdownloader.DLStatus;

import org.greenrobot.eventbus.Subscribe;

public class ProgressView extends View {
    /**
     * Shared by setBookId and updateProgress; every state change is written only as this
     * drawable's level.
     */
    private PieProgressDrawable progressDrawable;
    /**
     * Key used to match incoming task events to this view; null until setBookId is called.
     */
    private String bookId;

    public ProgressView(Context context) {
        super(context);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        progressDrawable = new PieProgressDrawable();
        // Starts in the same -1 state used when no task exists, until setBookId gives the view a
        // book.
        progressDrawable.setLevel(-1);
        // Three density-independent pixels converted to pixels; for example, density 2.0 gives a 6
        // px stroke.
        progressDrawable.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        // setBackground exists only from API 16, so older devices fall back to the deprecated
        // setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(progressDrawable);
        } else {
            //noinspection deprecation
            setBackgroundDrawable(progressDrawable);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Events are received only while attached; the unregister on detach keeps the bus from
        // holding on to views that are no longer shown.
        ContentsDownloader.getInstance().getEventBus().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ContentsDownloader.getInstance().getEventBus().unregister(this);
    }

    void setBookId(String bookId) {
        this.bookId = bookId;
        // An absolute path or an existing local book file counts as already available, so no task
        // lookup is made.
        if (AppFile.isAbsolutePath(bookId) || AppFile.getBookFile(bookId).exists()) {
            progressDrawable.setLevel(361);
        } else {
            ContentDownloadTask task = ContentsDownloader.getInstance().findTask(bookId);
            if (task == null) {
                progressDrawable.setLevel(-1);
            } else {
                updateProgress(task);
            }
        }
    }

    void updateProgress(ContentDownloadTask task) {
        DLStatus status = task.getStatus();
        if (status == DLStatus.Completed) {
            progressDrawable.setLevel(361);
        } else if (status == DLStatus.Cancelled) {
            progressDrawable.setLevel(-1);
        } else {
            // For example, a progress of 0.25 gives round(90.0) = 90.
            progressDrawable.setLevel(Math.round(task.getProgress() * 360.0F));
        }
    }

    @Subscribe
    public void onTaskUpdate(ContentDownloadTask task) {
        // The bus delivers updates for every task to every attached view; Objects.equal also copes
        // with a null bookId.
        if (!Objects.equal(task.getTaskId(), bookId)) {
            return;
        }

        updateProgress(task);
    }
}
