/*
 * Chains server calls, downloads and screen starts onto one jdeferred promise kept in queue. Each
 * enqueue method appends a DonePipe and returns this, so a caller can build a run such as profile
 * check, login and shelf sync. progress wraps a request in a blocking dialog, recover turns any
 * outcome into a resolve, done drops a result, and showQueueError turns a rejection into a dialog.
 * Downloads and error dialogs also wait on baseline. UserBookSequence splits opening a book into
 * prepare and open steps that share the AppBook found.
 */
package jp.velvaro.mdviewer.main;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.result.MDCMSCheckLimitResult;
import jp.velvaro.mdcms.result.MDCMSDownloadListResult;
import jp.velvaro.mdcms.result.MDCMSDownloadResult;
import jp.velvaro.mdcms.result.MDCMSPermitResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdcms.result.object.MDCMSTicket;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.ticket.TicketCenter;
import jp.velvaro.mdviewer.ticket.TicketInfo;
import jp.velvaro.mdviewer.viewer.ViewerActivity;
import jp.velvaro.mdviewer.web.WebActivity;
import jp.welrovik.contentsdownloader.ContentDownloadTask;
import jp.welrovik.contentsdownloader.ContentsDownloader;
import jp.welrovik.contentsdownloader.DLStatus;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * The app's server jobs as one promise queue. Each enqueue step starts when the queue before it
 * resolves; a rejection skips the later steps until recoverQueue. Activities are started through
 * the given context, which may be MainActivity's wrapper that only queues them.
 */
public class AppSequence {
    /**
     * Shared promises that are already settled, so chaining on them runs at once. rejected carries
     * a null error, which showQueueError treats as a silent cancel.
     */
    public static final Promise<Void, Exception, Void> resolved = new DeferredObject<Void, Exception, Void>().resolve(null);
    public static final Promise<Void, Exception, Void> rejected = new DeferredObject<Void, Exception, Void>().reject(null);

    /** Request code of the terms-of-use page; MainActivity.onActivityResult records the answer. */
    static final int REQUEST_TERMS_OF_USE = 2;

    private final Context context;
    /**
     * Starts resolved, so the first step runs right away on the calling thread. Each enqueue
     * replaces it with the longer chain.
     */
    private Promise<Void, Exception, Void> queue = resolved;
    /** Dialogs wait for it, so that none shows before MainActivity's minimum splash time. */
    private Promise<Void, Exception, Void> baseline = resolved;
    /**
     * When false, or when no Activity can be found, requests run without a dialog.
     */
    private boolean showProgress = true;

    public AppSequence(Context context) {
        this.context = context;
    }

    public AppSequence setBaseline(Promise<Void, Exception, Void> baseline) {
        this.baseline = baseline;
        return this;
    }

    public AppSequence setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    public Promise<Void, Exception, Void> getQueue() {
        return queue;
    }

    /**
     * Lets the steps enqueued after this run whatever the earlier ones ended with.
     */
    public AppSequence recoverQueue() {
        // Any earlier error is dropped here, so a showQueueError added after this shows nothing
        // for the steps before it.
        queue = recover(queue);
        return this;
    }

    /**
     * Version check, then the login check when logged in, then the terms of use when not yet
     * agreed. A failed check does not stop start-up; a required update skips the later checks and
     * is left in MDCMSProfile.isNeedUpdate() for the caller.
     */
    public AppSequence enqueueProfileCheck() {
        return enqueue(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // Through recover, even a failed request lets the queue go on. The next step reads
                // the outcome from MDCMSProfile.isNeedUpdate, not from this promise.
                return recover(progress(MDCMSClient.getInstance(context).checkVersion(getVersionName())));
            }
        }).enqueue(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                MDCMSProfile profile = MDCMSProfile.getInstance(context);
                if (profile.isNeedUpdate() || !profile.isLoggedIn()) {
                    return resolved;
                }
                // Only logged-in users who need no update are checked, and a failed login check
                // also lets the queue go on.
                return recover(progress(MDCMSClient.getInstance(context).checkLogin()));
            }
        }).enqueue(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // startActivityForResult needs a real Activity. From any other context this step
                // is skipped, and the agreement stays unrecorded.
                Activity activity = findActivity();
                if (MDCMSProfile.getInstance(context).isNeedUpdate() || activity == null
                        || AppConfig.getInstance(context).isAgreeTermsOfUse()) {
                    return resolved;
                }
                Uri uri = Uri.parse(context.getString(R.string.terms_of_use_url));
                // The step resolves as soon as the page is started, not when it closes, so later
                // queued steps run while the terms page is showing.
                activity.startActivityForResult(WebActivity.createIntent(context, uri, context.getString(R.string.agree)), REQUEST_TERMS_OF_USE);
                return resolved;
            }
        });
    }

    public AppSequence enqueueLogin(final String assertionId) {
        return enqueue(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // done drops the login result but keeps a failure, so a failed login skips the
                // steps after it.
                return done(progress(MDCMSClient.getInstance(context).login(assertionId)));
            }
        });
    }

    public AppSequence enqueueLogout() {
        return enqueue(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                return done(progress(MDCMSClient.getInstance(context).logout()));
            }
        });
    }

    /** The `download` link: the permit goes to the shelf, is downloaded and opens. */
    public AppSequence enqueueSchemeDownload(String permitId, String serviceId) {
        return enqueuePermit(permitId, serviceId, false, true);
    }

    /** The `sample` link: as download, and the sample is remembered as the last one. */
    public AppSequence enqueueSamplePermit(String permitId, String serviceId) {
        return enqueuePermit(permitId, serviceId, true, true);
    }

    /** The `add` link: the permit goes to the shelf and is downloaded, without opening. */
    public AppSequence enqueueBookPermit(String permitId, String serviceId) {
        return enqueuePermit(permitId, serviceId, false, false);
    }

    /**
     * The `ticket` link: the ticket is used (transferred to this device) and becomes the one whose
     * time the service's books count down.
     */
    public AppSequence enqueueTicketTransfer(final String ticketId, final String serviceId) {
        return enqueue(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // The ticket is used first, and its info is then fetched with the ids the server
                // returned, not the ones passed in.
                return done(progress(TicketCenter.getInstance().useTicket(ticketId, serviceId)
                        .then(new DonePipe<MDCMSTicket, TicketInfo, Exception, Void>() {
                            @Override
                            public Promise<TicketInfo, Exception, Void> pipeDone(MDCMSTicket ticket) {
                                return TicketCenter.getInstance().getTicketInfo(ticket.ticketid, ticket.serviceid);
                            }
                        })));
            }
        });
    }

    /** Puts every permit of the account's download list on the shelf. */
    public AppSequence enqueueShelfSync() {
        return enqueue(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // A logged-out user resolves without any request, so the steps after this one
                // still run.
                if (!MDCMSProfile.getInstance(context).isLoggedIn()) {
                    return resolved;
                }
                return progress(MDCMSClient.getInstance(context).getDownloadList()).then(new DonePipe<MDCMSDownloadListResult, Void, Exception, Void>() {
                    @Override
                    public Promise<Void, Exception, Void> pipeDone(MDCMSDownloadListResult list) {
                        // Permits are added one at a time, so if addPermit throws partway, the
                        // ones added before it stay added.
                        for (MDCMSPermit permit : list.permit_list) {
                            DB.addPermit(permit);
                        }
                        return resolved;
                    }
                });
            }
        });
    }

    /** Downloads the book unless it is complete, with the progress dialog. */
    public AppSequence enqueueBook(final AppBook book) {
        return enqueue(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                return download(book);
            }
        });
    }

    public AppSequence openUserBook(long userBookId, String bookId) {
        // Prepares and opens the book without showQueueError, so an error stays in the queue for
        // the caller instead of showing a dialog.
        openUserBookSequenced(userBookId, bookId, false).prepare().enqueueOpen();
        return this;
    }

    /**
     * The user book is looked up by its book id (the permit key), which every caller passes.
     */
    public UserBookSequence openUserBookSequenced(long userBookId, String bookId, boolean isNext) {
        // Enqueues nothing itself. prepare must be called before enqueueOpen or start, because the
        // open step uses the book that the prepare step sets.
        return new UserBookSequence(bookId, isNext);
    }

    public class UserBookSequence {
        private final String bookId;
        private final boolean isNext;
        /**
         * Set when the prepare step runs and read by the open step. It stays null if prepare was
         * never enqueued.
         */
        private AppBook book;

        UserBookSequence(String bookId, boolean isNext) {
            this.bookId = bookId;
            this.isNext = isNext;
        }

        /** Finds the user book and downloads it when needed. */
        public UserBookSequence prepare() {
            enqueue(new DonePipe<Void, Void, Exception, Void>() {
                @Override
                public Promise<Void, Exception, Void> pipeDone(Void result) {
                    UserBook userBook = DB.findUserBook(bookId);
                    if (userBook == null) {
                        // A missing user book rejects with the unknown-error AppException, so the
                        // download and open steps are skipped.
                        return new DeferredObject<Void, Exception, Void>().reject(new AppException(context, R.string.error_code_a001_unknown, false));
                    }
                    book = new AppBook(userBook);
                    return download(book);
                }
            });
            return this;
        }

        /** Opens the prepared book; errors show in a dialog. */
        public Promise<Void, Exception, Void> start() {
            // showQueueError comes after the open step, so a failure in prepare, download or the
            // limit check shows one dialog. The returned queue is still rejected with that error.
            return enqueueOpen().showQueueError().getQueue();
        }

        AppSequence enqueueOpen() {
            return enqueue(new DonePipe<Void, Void, Exception, Void>() {
                @Override
                public Promise<Void, Exception, Void> pipeDone(Void result) {
                    return open(book, isNext);
                }
            });
        }
    }

    /**
     * Shows an error dialog for a rejection and stays rejected once it closes. A rejection
     * without an error (a cancelled dialog) shows nothing.
     */
    public AppSequence showQueueError() {
        queue = queue.then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                return resolved;
            }
        }, new FailPipe<Exception, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeFail(final Exception error) {
                if (error == null) {
                    return rejected;
                }
                // recover(baseline) waits out the splash time even if baseline failed. Recovering
                // the dialog's own promise means any way the dialog ends leads to the rejection
                // below, and that rejection keeps later steps skipped.
                return recover(baseline).then(new DonePipe<Void, Void, Exception, Void>() {
                    @Override
                    public Promise<Void, Exception, Void> pipeDone(Void result) {
                        return recover(new AppDialog(context, error).setNegativeText(R.string.ok).show())
                            .then(new DonePipe<Void, Void, Exception, Void>() {
                                @Override
                                public Promise<Void, Exception, Void> pipeDone(Void result) {
                                    return new DeferredObject<Void, Exception, Void>().reject(error);
                                }
                            });
                    }
                });
            }
        });
        return this;
    }

    private AppSequence enqueue(DonePipe<Void, Void, Exception, Void> step) {
        // Replacing queue makes the next enqueue chain after this step. A step sees only the order
        // of the queue, never an earlier step's value, which is always Void.
        queue = queue.then(step);
        return this;
    }

    /**
     * Permit detail, DB.addPermit, download, then (when open) the viewer.
     */
    private AppSequence enqueuePermit(final String permitId, final String serviceId, final boolean sample, final boolean open) {
        return enqueue(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                return progress(MDCMSClient.getInstance(context).getPermitDetail(permitId, serviceId)).then(new DonePipe<MDCMSPermitResult, Void, Exception, Void>() {
                    @Override
                    public Promise<Void, Exception, Void> pipeDone(MDCMSPermitResult result) {
                        // DB.addPermit runs before the download starts, so the user book exists
                        // even if the download then fails.
                        final AppBook book = new AppBook(result.permit);
                        book.userBook = DB.addPermit(result.permit);
                        if (sample) {
                            // Recorded before the download, so it is set even when the download
                            // fails.
                            AppConfig.getInstance(context).setLastDownloadSampleBookId(book.getPermitKey());
                        }
                        Promise<Void, Exception, Void> downloaded = download(book);
                        if (!open) {
                            return downloaded;
                        }
                        return downloaded.then(new DonePipe<Void, Void, Exception, Void>() {
                            @Override
                            public Promise<Void, Exception, Void> pipeDone(Void result) {
                                return open(book, false);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Asks the server for the content key and URL (download, or redownload of a product already
     * held), stores the key as the book's Right, then downloads the file under the dialog. A
     * complete book whose user book has no Right (a sample file another account took) only gets it.
     */
    private Promise<Void, Exception, Void> download(final AppBook book) {
        // Decides among three paths. A complete book that has a Right, or that has no user book,
        // resolves at once. A book with a known download task is resumed and shown. Any other book
        // fetches its key first and then, unless complete, starts a new download.
        final boolean complete = book.getStatus() == AppBook.Status.COMPLETE;
        if (complete && (book.userBook == null || book.userBook.getRight() != null)) {
            return resolved;
        }
        // From here on userBook is non-null, which the getRight call below and DB.addRight rely
        // on.
        if (book.userBook == null) {
            book.userBook = DB.addPermit(book.permit);
        }
        ContentDownloadTask task = book.getDownloadTask();
        // An existing task means no new key is fetched. Only a failed task is restarted, and then
        // the dialog waits on it whatever its state.
        if (task != null) {
            if (task.getStatus() == DLStatus.Fail) {
                ContentsDownloader.getInstance().restart(task);
            }
            return showDownload(book);
        }
        MDCMSClient client = MDCMSClient.getInstance(context);
        MDCMSPermit permit = book.permit;
        // redownload is used only for a non-sample book that already has a Right. Samples and
        // books without a Right use download with the permit type.
        Promise<MDCMSDownloadResult, Exception, Void> request = !book.isSample() && book.userBook.getRight() != null
            ? client.redownload(permit.permit_id, permit.service_id)
            : client.download(permit.permit_id, permit.service_id, permit.permit_type);
        return progress(request).then(new DonePipe<MDCMSDownloadResult, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(MDCMSDownloadResult result) {
                try {
                    // An empty crypt_key stores a null key. A malformed hex string rejects with
                    // DecoderException, and no Right is written.
                    byte[] key = TextUtils.isEmpty(result.crypt_key) ? null : Hex.decodeHex(result.crypt_key.toCharArray());
                    DB.addRight(key, result.reading_limit, book.userBook);
                } catch (DecoderException e) {
                    return new DeferredObject<Void, Exception, Void>().reject(e);
                }
                if (complete) {
                    return resolved;
                }
                // The download is keyed by the permit key and written to that key's book file. The
                // dialog's promise then settles the step.
                ContentsDownloader.getInstance().download(book.getPermitKey(), AppFile.getBookFile(book.getPermitKey()), Uri.parse(result.url));
                return showDownload(book);
            }
        });
    }

    private Promise<Void, Exception, Void> showDownload(final AppBook book) {
        // The dialog waits on baseline whether baseline resolved or failed, and the dialog's own
        // promise then decides the step's outcome.
        return recover(baseline).then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                return new AppDownloadDialog(context, book).download();
            }
        });
    }

    /**
     * A book whose right holds a reading limit opens only if the server (check_limit) does not
     * answer that the limit has passed.
     */
    private Promise<Void, Exception, Void> open(final AppBook book, final boolean isNext) {
        Promise<Void, Exception, Void> checked = resolved;
        String limit = book.getRightInfo();
        // A null or empty right info skips the server call. Only the After answer rejects, while a
        // failed request rejects with its own error.
        if (!TextUtils.isEmpty(limit)) {
            checked = progress(MDCMSClient.getInstance(context).checkLimit(limit)).then(new DonePipe<MDCMSCheckLimitResult, Void, Exception, Void>() {
                @Override
                public Promise<Void, Exception, Void> pipeDone(MDCMSCheckLimitResult result) {
                    if (result.result == MDCMSCheckLimitResult.Result.After) {
                        return new DeferredObject<Void, Exception, Void>().reject(new AppException(context, R.string.error_code_a010_reading_limit_over, false));
                    }
                    return resolved;
                }
            });
        }
        // A DoneCallback, not a pipe, so the step resolves as soon as the viewer is started and
        // does not wait for the viewer to close.
        return checked.then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                context.startActivity(ViewerActivity.createIntent(context, book).putExtra("isNext", isNext));
            }
        });
    }

    /**
     * Shows an indeterminate progress dialog while the request runs, unless turned off.
     */
    private <T> Promise<T, Exception, Void> progress(Promise<T, Exception, Void> request) {
        // Without an Activity there is no window to show the dialog on, so the request runs as it
        // is.
        if (!showProgress || findActivity() == null) {
            return request;
        }
        // Not cancelable, so the user cannot close the dialog mid-request. Only the always
        // callback closes it, on success and failure alike.
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
            .content(R.string.in_progress)
            .progress(true, 0)
            .cancelable(false)
            .show();
        // always returns the same promise, so callers chain on the request's own outcome.
        return request.always(new AlwaysCallback<T, Exception>() {
            @Override
            public void onAlways(Promise.State state, T result, Exception rejected) {
                dialog.dismiss();
            }
        });
    }

    /** Resolves when the promise resolves and rejects with its error. */
    private static <T> Promise<Void, Exception, Void> done(Promise<T, Exception, Void> promise) {
        // A rejection passes through with its error unchanged. Only a success is replaced by
        // resolved.
        return promise.then(new DonePipe<T, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(T result) {
                return resolved;
            }
        });
    }

    /** Resolves once the promise settles, whichever way. */
    private static Promise<Void, Exception, Void> recover(Promise<?, ?, ?> promise) {
        // A new deferred that is never rejected, so everything chained on it runs. The original
        // value and error are discarded.
        final DeferredObject<Void, Exception, Void> deferred = new DeferredObject<>();
        promise.always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object result, Object rejected) {
                deferred.resolve(null);
            }
        });
        return deferred;
    }

    private Activity findActivity() {
        Context c = context;
        // A ContextWrapper around an Activity gives that Activity. The application context unwraps
        // to a base that is neither, so the result is null.
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    private String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A null version name is passed to checkVersion as it is.
            return null;
        }
    }
}
