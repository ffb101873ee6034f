/*
 * Hosts a ViewerFragment for one book passed in its Intent and answers the fragment's callbacks.
 * Reaching the end opens a sheet to go back, close, open the next book or cancel. An error or
 * close finishes the activity, and when the fragment is ready it offers a jump to the cover.
 * Between onResume and onPause it listens on the download and time-consumer event buses: it
 * retries or closes on a failed download, and asks for a new ticket when reading time runs out.
 */
package jp.velvaro.mdviewer.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import jp.velvaro.mdbooks.viewer.fragment.ViewerConfig;
import jp.velvaro.mdbooks.viewer.fragment.ViewerFragment;
import jp.velvaro.mdbooks.viewer.fragment.ViewerListener;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.library.BottomSheetListView;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppDialog;
import jp.velvaro.mdviewer.main.AppSequence;
import jp.velvaro.mdviewer.ticket.TicketInfo;
import jp.velvaro.mdviewer.ticket.TicketListDialog;
import jp.velvaro.mdviewer.tracking.Tracking;
import jp.welrovik.contentsdownloader.ContentDownloadTask;
import jp.welrovik.contentsdownloader.ContentsDownloader;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class ViewerActivity extends AppCompatActivity
        implements ViewerListener {
    /**
     * Read from the "isNext" extra. Intents built by createIntent do not set it, so it stays false
     * and the fragment reopens at the stored last page.
     */
    private Boolean isNext = false;

    /**
     * Wraps the book, and its next book if any, as ViewerBook extras. FLAG_ACTIVITY_CLEAR_TOP
     * clears activities above a ViewerActivity already in the task, so a second viewer is not
     * stacked on the first.
     */
    public static Intent createIntent(Context context, AppBook book) {
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("book", new ViewerBook(book));
        AppBook nextBook = book.getNextBook();
        if (nextBook != null) {
            intent.putExtra("next_book", new ViewerBook(nextBook));
        }
        Crashlytics.getInstance().core.log(Log.DEBUG, ViewerActivity.class.getSimpleName(), "open book " + book.toString());
        return intent;
    }

    private ViewerBook book;
    private ViewerBook nextBook;
    private ViewerFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer);

        Intent intent = getIntent();
        // next_book is null when createIntent found no next book, which hides the open-next item
        // in onReachEnd.
        book = (ViewerBook) intent.getSerializableExtra("book");
        nextBook = (ViewerBook) intent.getSerializableExtra("next_book");
        isNext = intent.getBooleanExtra("isNext", false);

        // After a configuration change the fragment manager restores the tagged fragment, so a new
        // one is built and added only on first creation.
        fragment = (ViewerFragment) getSupportFragmentManager().findFragmentByTag("viewer");
        if (fragment == null) {
            ViewerConfig config = new ViewerConfig.Builder()
                    .setUseLastPage(!isNext)
                    .setBookmarkButtonMode(ViewerConfig.BookmarkButtonMode.ENABLE)
                    .build();
            fragment = ViewerFragment.newInstance(book, config);
            getSupportFragmentManager().beginTransaction().replace(R.id.viewer_fragment, fragment, "viewer").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Download tasks are keyed by book path. A task already present is handled now, because an
        // update posted while this activity was unregistered was not delivered to it.
        ContentDownloadTask task = ContentsDownloader.getInstance().findTask(book.getPath());
        if (task != null) {
            onTaskUpdated(task);
        }

        ContentsDownloader.getInstance().getEventBus().register(this);
        TimeConsumer.getEventBus().register(this);

        // The book title is the format argument of the screen-name string resource.
        Tracking.getInstance().trackScreenFromResource(R.string.tracking_screen_viewer, book.getTitle());
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so no bus event reaches a
        // paused viewer.
        super.onPause();
        ContentsDownloader.getInstance().getEventBus().unregister(this);
        TimeConsumer.getEventBus().unregister(this);

        cleanup();
    }

    @Override
    public void onPageViewportChange(int[] pageIndexes) {}

    /**
     * Items are back-to-first, close, open-next (only when nextBook exists) and cancel. Position 2
     * therefore means open-next in a list of four and cancel in a list of three.
     */
    @Override
    public void onReachEnd() {
        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        sheet.setContentView(R.layout.library_bottom_sheet_list);
        final BottomSheetListView listView = (BottomSheetListView) sheet.findViewById(R.id.listViewBottomSheet);
        TextView title = (TextView) sheet.findViewById(R.id.listViewBottomSheetTitle);
        title.setText(R.string.title_last_page);
        final ArrayList<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.back_to_first));
        list.add(getResources().getString(R.string.close_book));
        if (nextBook != null) {
            list.add(getResources().getString(R.string.open_next_book));
        }
        list.add(getResources().getString(R.string.cancel));
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.bottom_sheet_list_item, list));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    fragment.setPageIndex(0L);   // move to first page
                    sheet.dismiss();
                }
                else if (position == 1) {
                    finish();
                }
                else if (list.size() == 3) {
                    sheet.dismiss();
                }
                else if (position == 2 && nextBook != null) {
                    // The viewer finishes only after the next book's sequence resolves done; if it
                    // fails, this viewer stays open.
                    new AppSequence(ViewerActivity.this).openUserBookSequenced(nextBook.getId(), nextBook.getPath(), true).prepare().start().done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void aVoid) {
                            finish();
                        }
                    });
                }
                else {
                    sheet.dismiss();
                }
            }
        });
        sheet.show();
    }

    /**
     * The activity finishes once the dialog settles, whether its promise resolves or is rejected.
     */
    @Override
    public void onError(Exception exception) {
        new AppDialog(this, exception).setNegativeText(R.string.close).confirm()
                .always(new AlwaysCallback<Void, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, Void aVoid, Exception e) {
                        finish();
                    }
                });
    }

    @Override
    public void onClose() {
        finish();
    }

    /**
     * The page index is 0-based. For example, a book reopened at index 4 shows a snackbar reading
     * page 5, with a button back to the cover.
     */
    @Override
    public void onReady() {
        if (fragment == null) return;

        if (fragment.getPageIndex() > 0) {
            showSnackbar(fragment.getView(), String.format("%d ページから", fragment.getPageIndex() + 1), "表紙へ", "x");
        }
    }

    /**
     * Called by the download bus and directly from onResume; tasks for other books are ignored.
     * None, Fail and Cancelled open a dialog with the task's exception. Retry restarts the same
     * task and close finishes the viewer; other statuses need nothing.
     */
    @Subscribe
    public void onTaskUpdated(final ContentDownloadTask task) {
        if (!task.getTaskId().equals(book.getPath())) return;

        switch (task.getStatus()) {
            case None:
            case Fail:
            case Cancelled:
                new AppDialog(this, task.getException()).setPositiveText(R.string.retry).setNegativeText(R.string.close).confirm()
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void aVoid) {
                                ContentsDownloader.getInstance().restart(task);
                            }
                        }).fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception e) {
                                finish();
                            }
                        });
                break;
            default:
                break;
        }
    }

    /**
     * Events with time left are ignored. At zero the user confirms, then picks a ticket for the
     * book's directory. A chosen ticket makes the fragment, looked up again by its tag, refresh
     * its time consumer. A failure at the end of the chain finishes the viewer.
     */
    @Subscribe
    public void onTimeConsumed(TimeConsumer consumer) {
        if (consumer.getRemainingTime() > 0) return;

        new AppDialog(this).setContent(R.string.ticket_time_over).setPositiveText(android.R.string.ok).confirm()
                .then(new DonePipe<Void, TicketInfo, Void, Void>() {
                    @Override
                    public Promise<TicketInfo, Void, Void> pipeDone(Void aVoid) {
                        return new TicketListDialog(ViewerActivity.this, book.getBookDirectory()).show();
                    }
                })
                .then(new DoneCallback<TicketInfo>() {
                    @Override
                    public void onDone(TicketInfo ticket) {
                        ViewerFragment f = (ViewerFragment) getSupportFragmentManager().findFragmentByTag("viewer");
                        if (f != null) {
                            f.refreshTimeConsumer();
                        }
                    }
                }, new FailCallback<Void>() {
                    @Override
                    public void onFail(Void nothing) {
                        finish();
                    }
                });
    }

    private void cleanup() {
    }

    /**
     * Show a custom Snackbar offering to jump to the first page
     * @param view Parent view
     * @param snackbarTitle Text shown in the Snackbar
     * @param openFirstPageText Text of the first button
     * @param dismissText Text of the second button
     * */
    public void showSnackbar(View view, String snackbarTitle, final String openFirstPageText, String dismissText){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The built-in message is empty and hidden below; the custom layout appended to the
        // snackbar view supplies the title and both buttons.
        final Snackbar snackBar = Snackbar.make(view, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout snackBarView = (Snackbar.SnackbarLayout) snackBar.getView();
        snackBarView.setPadding(0, 0, 0, 0);
        snackBar.getView().setBackgroundColor(getResources().getColor(R.color.background_black_alpha80));
        TextView tv = (TextView) snackBarView.findViewById(R.id.snackbar_text);
        // INVISIBLE rather than GONE keeps the hidden text view's space in the layout.
        tv.setVisibility(View.INVISIBLE);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout root's own parameters are dropped. params
        // supplies full width and wrap-content height when the view is added.
        View add_view = getLayoutInflater().inflate(R.layout.my_snack_bar, null);
        TextView snackBarTitle = (TextView) add_view.findViewById(R.id.snackbar_title);
        snackBarTitle.setText(snackbarTitle);
        TextView firstPageButton = (TextView) add_view.findViewById(R.id.act_first);
        firstPageButton.setText(openFirstPageText);
        firstPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps to the first page but leaves the snackbar to time out or be dismissed.
                fragment.setPageIndex(0L);
            }
        });
        TextView dismiss = (TextView) add_view.findViewById(R.id.act_second);
        dismiss.setText(dismissText);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackBar.dismiss();
            }
        });
        snackBarView.addView(add_view, params);
        snackBar.show();
    }
}
