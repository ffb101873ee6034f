/*
 * Adapts an AppBook to the viewer library's Book. The constructor copies the permit key as the
 * path, the user-book id, two flags and the title, and resolves the book file. Storage, the
 * content reader and the time consumer are each built at call time, from the UserBook record or
 * from TicketCenter's last ticket.
 */
package jp.velvaro.mdviewer.viewer;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.model.BaseStorage;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdviewer.data.model.Right;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppFile;
import jp.velvaro.mdviewer.ticket.TicketCenter;
import jp.velvaro.mdviewer.ticket.TicketInfo;

/** Book実装クラス */
class ViewerBook implements Book {
    private String bookPath;
    private long bookId;
    private File file;
    private String title;
    private boolean encrypted;
    private boolean locked;

    public long getId() {
        return bookId;
    }

    public String getPath() {
        return bookPath;
    }

    public String getTitle() {
        return title;
    }

    /** コンストラクタ */
    ViewerBook(AppBook book) {
        this.bookPath = book.getPermitKey();
        this.bookId = book.getUserBookId();
        this.encrypted = book.hasNoService();
        this.locked = book.isSample();

        // 書籍ファイル
        file = AppFile.getBookFile(bookPath);
        title = book.getTitle();
    }
    /** 書籍を含むディレクトリ名 */
    String getBookDirectory() {
        // This is the first path segment: for example "svc/book.zip" gives "svc", and a path
        // without a slash is returned whole.
        return bookPath.split("/")[0];
    }
    /** ストレージを構築 */
    @Override
    public Storage createStorage() {
        UserBook model = UserBook.findById(bookId);
        // Without a stored record, BaseStorage from the viewer library is used in place of
        // ViewerStorage.
        if (model == null) {
            return new BaseStorage();
        }
        return new ViewerStorage(model);
    }
    /** コンテンツリーダを取得 */
    @Override
    public ContentReader createContentReader() throws IOException {
        byte[] key = null;
        UserBook model = UserBook.findById(bookId);
        if (model != null) {
            Right right = model.getRight();
            // key is null when the record has no right.
            key = right == null ? null : right.getKey();
            // Encrypted books with a record are read from AppFile.openContent by the record's book
            // id. Otherwise the book file is read, falling back to the same path plus ".tmp" when
            // it does not exist, and the key is passed whenever a record exists.
            if (encrypted) {
                // readerを生成／返却
                return ContentReaderFactory.createReader(AppFile.openContent(model.getBookId()), key);
            }
        }
        // key stays null when there is no user book record
        return ContentReaderFactory.createReader(file.exists() ? file : new File(file.getPath() + ".tmp"), key);
    }

    /**
     * A book read under a ticket counts down the time that TicketCenter holds for the ticket of
     * its service (the book's directory); other books get no consumer.
     */
    @Nullable
    @Override
    public TimeConsumer createTimeConsumer() {
        TicketInfo ticket = TicketCenter.getInstance().getLastTicketInfo();
        if (ticket == null || !getBookDirectory().equals(ticket.getServiceId())) {
            return null;
        }
        // The consumer starts from the ticket's remaining time as read at this call.
        return new TimeConsumer(ticket.getRemainingTime());
    }
}
