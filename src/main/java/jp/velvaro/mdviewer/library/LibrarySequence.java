/*
 * Chains library actions that need user confirmation into a single jdeferred promise chain, so
 * each step starts only after the previous one resolves. The constructor seeds the chain with an
 * already-resolved promise. moveBooks and deleteBooks each append steps that show a dialog and
 * resolve or reject when it closes, and then() attaches a callback for the end of the chain. A
 * rejected step makes the later piped steps and the then() callback skip, so cancelling one dialog
 * stops the rest. Calls are made in order on one instance, for example
 * moveBooks(...).then(runnable).
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.ArrayList;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.event.DataChangeEvent;
import jp.velvaro.mdviewer.data.model.ShelfBook;
import jp.velvaro.mdviewer.data.model.ShelfSeries;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.main.AppBook;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class LibrarySequence {

    private Context context;
    /**
     * Tail of the chain. Every public call replaces it with a longer chain, and later steps wait
     * on it.
     */
    private Promise<LibrarySequence, Exception, Void> pending;

    public LibrarySequence(Context context) {
        // Resolved at once, so the first appended step runs as soon as it is attached.
        this.pending = new DeferredObject<LibrarySequence, Exception, Void>().resolve(this);
        this.context = context;
    }

    public LibrarySequence moveBooks(final boolean series, final boolean secret, final long[] bookIds) {
        pending = pending.then(new DonePipe<LibrarySequence, LibrarySequence, Exception, Void>() {
            @Override
            public Promise<LibrarySequence, Exception, Void> pipeDone(LibrarySequence result) {
                final DeferredObject<LibrarySequence, Exception, Void> defer = new DeferredObject<>();

                // A move to the normal shelf needs no confirmation, so this step resolves
                // immediately.
                if (!secret) return defer.resolve(LibrarySequence.this);

                // Only the positive button resolves the step. Closing the dialog any other way
                // falls to the dismiss listener.
                new MaterialDialog.Builder(context)
                        .content(R.string.title_move_book_to_shelf, context.getString(R.string.secret_shelf))
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                defer.resolve(LibrarySequence.this);
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // This listener runs however the dialog closes, so defer is
                                // touched here only while it is still pending.
                                if (defer.isPending()) defer.reject(null);
                            }
                        })
                        .show();

                return defer;
            }
        });

        // Reached only after the confirmation step resolved.
        pending = pending.then(new DonePipe<LibrarySequence, LibrarySequence, Exception, Void>() {
            @Override
            public Promise<LibrarySequence, Exception, Void> pipeDone(LibrarySequence result) {
                // series chooses between moving shelf_series ids and shelf_book ids to the shelf
                // type picked by secret.
                if (series)
                    DB.moveShelfSeriesByType(bookIds, secret);
                else
                    DB.addShelfBooksByType(bookIds, secret);

                // A secret move reports with the hint variant of the message; a normal move uses
                // the plain message with the normal shelf's name.
                String message = secret ?
                        context.getString(
                                R.string.message_moved_book_to_shelf_with_hint,
                                context.getString(R.string.secret_shelf)
                        ) :
                        context.getString(
                                R.string.message_moved_book_to_shelf,
                                context.getString(R.string.normal_shelf)
                        );

                new MaterialDialog.Builder(context)
                        .title(R.string.title_moved_book)
                        .content(message)
                        .positiveText(android.R.string.ok)
                        .show();

                // Resolving here lets a following step or then() callback run.
                return new DeferredObject<LibrarySequence, Exception, Void>().resolve(LibrarySequence.this);
            }
        });

        return this;
    }

    /**
     * list holds shelf_series ids when series is true and shelf_book ids otherwise.
     */
    public LibrarySequence deleteBooks(final boolean series, final long[] list) {
        pending = pending.then(new DonePipe<LibrarySequence, LibrarySequence, Exception, Void>() {
            @Override
            public Promise<LibrarySequence, Exception, Void> pipeDone(LibrarySequence result) {
                // Collects the user books before the dialog opens, so either delete button can act
                // on them. Each series id expands to every shelf book of that series on its shelf,
                // and books without a user book are skipped.
                final ArrayList<UserBook> userBooks = new ArrayList<>();
                if (series) {
                    for (long id : list) {
                        ShelfSeries shelfSeries = Select.a(ShelfSeries.class, id);
                        for (ShelfBook shelfBook : DB.queryShelfBooksBySeries(
                                shelfSeries.getShelfId(),
                                shelfSeries.getSeriesId()
                        ).a()) {
                            UserBook userBook = shelfBook.getUserBook();
                            if (userBook != null) {
                                userBooks.add(userBook);
                            }
                        }
                    }
                } else {
                    for (long id : list) {
                        ShelfBook shelfBook = Select.a(ShelfBook.class, id);
                        UserBook userBook = shelfBook.getUserBook();
                        if (userBook != null) {
                            userBooks.add(userBook);
                        }
                    }
                }

                final DeferredObject<LibrarySequence, Exception, Void> defer = new DeferredObject<>();

                // Positive deletes content, covers included, and removes the shelf rows. Negative
                // deletes content but keeps covers and shelf rows, then posts a DataChangeEvent.
                // Neutral, or closing the dialog, rejects the step.
                new MaterialDialog.Builder(context)
                        .content(R.string.title_delete_book)
                        .positiveText(R.string.delete)
                        .neutralText(R.string.cancel)
                        .negativeText(R.string.delete_without_cover)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                applyBookDeletion(userBooks, false);

                                if (series)
                                    DB.removeShelfSeries(list);
                                else
                                    DB.removeShelfBooks(list);

                                defer.resolve(LibrarySequence.this);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                applyBookDeletion(userBooks, true);
                                defer.resolve(LibrarySequence.this);
                                AppBus.getBus().post(new DataChangeEvent());
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // A button that already resolved the step leaves it non-pending
                                // when the dialog then closes, so only closing without a positive
                                // or negative choice rejects.
                                if (defer.isPending()) defer.reject(null);
                            }
                        })
                        .show();

                return defer;
            }
        });

        return this;
    }

    /**
     * Returns nothing, so it ends the chain. The runnable runs only if every earlier step
     * resolved.
     */
    public void then(final Runnable runnable) {
        pending = pending.done(new DoneCallback<LibrarySequence>() {
            @Override
            public void onDone(LibrarySequence result) {
                runnable.run();
            }
        });
    }

    /**
     * Passes keepCover through to removeContent for each collected book.
     */
    private void applyBookDeletion(ArrayList<UserBook> userBooks, boolean keepCover) {
        for (UserBook userBook : userBooks)
            new AppBook(userBook).removeContent(keepCover);
    }
}
