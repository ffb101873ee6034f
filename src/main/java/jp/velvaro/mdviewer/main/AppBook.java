/*
 * Wraps one book entitlement by pairing a permit (service id plus permit id) with the local
 * user-book record, so either one can be built from the other. The key "service/permit" from
 * getPermitKey ties them together: it is looked up in the database, in the downloader's task list
 * and in AppFile's book storage. getStatus combines the downloaded file, any running task and the
 * stored right into a single status, and removeContent and openReader work on the same key-derived
 * file. Items with an empty service id count as complete and are read through AppFile.openContent
 * by book id.
 */
package jp.velvaro.mdviewer.main;

import android.support.annotation.NonNull;

import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdcms.result.MDCMSDownloadResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Book;
import jp.velvaro.mdviewer.data.model.Right;
import jp.velvaro.mdviewer.data.model.Series;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.welrovik.contentsdownloader.ContentDownloadTask;
import jp.welrovik.contentsdownloader.ContentsDownloader;

public class AppBook {
    MDCMSPermit permit;
    UserBook userBook;

    public enum Status {
        NONE, DOWNLOAD, COMPLETE
    }

    MDCMSDownloadResult purchaseResult;

    /**
     * The book id must contain a slash, as in "svc/123", which gives service "svc" and permit
     * "123"; without one, perm[1] throws. Names are filled in only when the book exists, and
     * permit_type is set to Product only when the series exists too.
     */
    public AppBook(@NonNull UserBook userBook) {
        this.userBook = userBook;
        permit = new MDCMSPermit();
        String []perm = userBook.getBookId().split("/");
        permit.permit_id = perm[1];
        permit.service_id =  perm[0];
        Book book = userBook.getBook();
        if (book == null) {
            return;
        }
        permit.permit_name = book.bookName;
        Series series = book.getSeries();
        if (series == null) {
            return;
        }
        permit.title_name = series.seriesName;
        permit.permit_type = MDCMSPermit.Type.Product;
    }

    /**
     * The other methods allow userBook to be null, which is what they see when the database has no
     * record for this permit key.
     */
    public AppBook(@NonNull MDCMSPermit permit) {
        this.permit = permit;
        userBook = DB.findUserBook(getPermitKey());
    }

    public AppBook getNextBook() {
        if (userBook == null) {
            return null;
        }
        UserBook nextBook = userBook.getNextVolume();
        if (nextBook == null) {
            return null;
        }
        return new AppBook(nextBook);
    }

    /**
     * Prefers "series book" from the local records, falling back to the permit's title and permit
     * names; for example, series "Saga" and book "Vol 2" give "Saga Vol 2".
     */
    public String getTitle() {
        String title = null;
        if (userBook != null) {
            Book book = userBook.getBook();
            Series series = book == null ? null : book.getSeries();
            if (book != null && series != null) {
                return String.format("%s %s", series.seriesName, book.bookName);
            }
        }
        if (permit != null) {
            title = String.format("%s %s", permit.title_name, permit.permit_name);
        }
        return title;
    }

    /**
     * 0 stands for "no user book" and is passed as such to UserBook.findById in openReader.
     */
    public long getUserBookId() {
        return userBook == null ? 0 : userBook.getUserBookId();
    }

    public String getPermitKey() {
        return permit.service_id + "/" + permit.permit_id;
    }

    /**
     * The checks run in order: a file on disk is complete for samples, or for others only when the
     * user book holds a right. A non-sample file with no right and no running task therefore gives
     * NONE, while a running task gives DOWNLOAD.
     */
    public Status getStatus() {
        if (hasNoService()) {
            return Status.COMPLETE;
        }
        ContentDownloadTask downloadTask = ContentsDownloader.getInstance().findTask(getPermitKey());
        boolean contentExist = AppFile.getBookFile(getPermitKey()).isFile();

        if (isSample() && contentExist) {
            return Status.COMPLETE;
        } else if (contentExist && userBook != null && userBook.getRight() != null) {
            return Status.COMPLETE;
        } else if (downloadTask != null) {
            return Status.DOWNLOAD;
        } else {
            return Status.NONE;
        }
    }

    public boolean hasNoService() {
        return Strings.isNullOrEmpty(permit.service_id);
    }

    public boolean isSample() {
        return permit.permit_type == MDCMSPermit.Type.Sample;
    }

    public boolean isPdf() {
        return permit.permit_id.endsWith(".pdf");
    }

    /**
     * Returns "" for service-less items and samples, the right's expiration otherwise, and null
     * when there is no user book or no right.
     */
    String getRightInfo() {
        if (hasNoService() || isSample()) {
            return "";
        }

        Right right = null;
        if (userBook != null) {
            right = userBook.getRight();
        }

        return right != null ? right.getExpiration(): null;
    }

    public ContentDownloadTask getDownloadTask() {
        return ContentsDownloader.getInstance().findTask(getPermitKey());
    }

    public void removeContent(boolean thumbnailOnly) {
        // Any running download is cancelled before its files are deleted; service-less items only
        // have their task cancelled.
        ContentDownloadTask downloadTask = getDownloadTask();
        if (downloadTask != null) {
            downloadTask.cancel();
        }

        if (hasNoService()) {
            return;
        }

        File tempFile = ContentsDownloader.getTempFile(AppFile.getBookFile(getPermitKey()));
        tempFile.delete();

        AppFile.deleteBook(getPermitKey());

        if (!thumbnailOnly) {
            Picasso.with(null).invalidate(AppFile.getThumbnailUri(getPermitKey()));
        }
    }

    /**
     * Reloads the user book by id to get the right's key, which stays null without a user book or
     * right. Service-less content is opened by book id; everything else is opened from the book
     * file named by the permit key.
     */
    public ContentReader openReader() throws IOException {
        UserBook uBook = UserBook.findById(getUserBookId());
        byte[] key = null;
        if (uBook != null) {
            Right right = uBook.getRight();
            key = right == null ? null : right.getKey();
            if (hasNoService()) {
                return ContentReaderFactory.createReader(AppFile.openContent(uBook.getBookId()), key);
            }
        }

        File file = AppFile.getBookFile(getPermitKey());
        // Fall back to the temporary download file
        if (!file.exists()) {
            // The partial file is the book path plus ".tmp", so "x/book" becomes "x/book.tmp".
            file = new File(file.getPath() + ".tmp");
        }

        return ContentReaderFactory.createReader(file, key);
    }

    @Override
    public String toString() {
        if (permit == null) {
            return "AppBook null";
        }
        return String.format("AppBook name = %s %s, titleid = %s, permitid = %s, serviceid = %s",
                permit.title_name, permit.permit_name, permit.title_id, permit.permit_id, permit.service_id);
    }
}
