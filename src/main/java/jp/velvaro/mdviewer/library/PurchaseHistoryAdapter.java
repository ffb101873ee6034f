/*
 * Lists purchased permits as rows that show a cover, a title, a label, the download time and
 * download or stop controls. getView inflates or reuses a row, keeps a ViewHolder as its tag and
 * as its attach listener, and stores a fresh AppBook in that holder. While a row is attached, its
 * holder wires the buttons to enqueue or cancel that book, and it listens on the downloader's
 * event bus. When events for its permit key arrive, updateButtons maps the book's status to the
 * visibility of the text, progress bar and buttons.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppFile;
import jp.velvaro.mdviewer.main.AppSequence;
import jp.welrovik.contentsdownloader.ContentDownloadTask;
import jp.welrovik.contentsdownloader.ContentsDownloader;

import org.greenrobot.eventbus.Subscribe;

class PurchaseHistoryAdapter extends ArrayAdapter<MDCMSPermit> {
    /**
     * Taken from the constructor's context and reused for every row.
     */
    private LayoutInflater inflater;

    PurchaseHistoryAdapter(Context context, List<MDCMSPermit> objects) {
        // The resource id is 0 because getView inflates its own row layout.
        super(context, 0, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.library_purchase_history_item, parent, false);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            // The listener is added only when a row is first created; recycled rows keep their
            // holder, so the bus subscription follows the row's attach state rather than getView
            // calls.
            convertView.addOnAttachStateChangeListener(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MDCMSPermit permit = getItem(position);
        // Built anew on every bind; the click handlers and event handler read holder.book when
        // they run, so replacing it below retargets them to this item.
        AppBook book = new AppBook(permit);

        // If the thumbnail for the permit key cannot be loaded, the error cover is shown instead.
        Picasso.with(null).load(AppFile.getThumbnailUri(book.getPermitKey()))
                .error(R.drawable.shelf_cover_error)
                .into(holder.cover);
        String title = permit.title_name + " - " + permit.permit_name;
        holder.title.setText(title);
        String subtitle = getDownloadLabel(permit);
        holder.subtitle.setText(subtitle);
        Context c = getContext();
        Date downloadTime = permit.getDownloadTime();
        // Empty when there is no download time; otherwise the locale's date and time formats
        // joined by a space.
        String date = downloadTime == null ? "" : DateFormat.getDateFormat(c).format(downloadTime) + " " +
                DateFormat.getTimeFormat(c).format(downloadTime);
        holder.date.setText(date);

        holder.book = book;
        // Refreshed right away because a recycled row may last have shown a different book.
        holder.updateButtons();

        return convertView;
    }

    /**
     * download_type indexes the download_type_label array; an index outside it or an empty entry
     * falls back to the author name. For example, with three labels, a type of 3 returns
     * author_name.
     */
    private String getDownloadLabel(MDCMSPermit p) {
        String[] typeLabels = getContext().getResources().getStringArray(R.array.download_type_label);
        if (p.download_type >= typeLabels.length || p.download_type < 0) {
            return p.author_name;
        }
        String label = typeLabels[p.download_type];
        if (label == null || label.length() <= 0) {
            return p.author_name;
        }
        return label;
    }

    // Public, so that EventBus may call its @Subscribe method by reflection.
    public static class ViewHolder implements View.OnAttachStateChangeListener {
        ImageView cover;
        TextView title;
        TextView subtitle;
        TextView date;
        ProgressBar progress;
        ImageButton downloadButton;
        ImageButton stopButton;
        /**
         * Set by getView on each bind and read by the buttons, the event handler and
         * updateButtons.
         */
        AppBook book;

        ViewHolder(View v) {
            cover = (ImageView) v.findViewById(R.id.image);
            title = (TextView) v.findViewById(R.id.title);
            subtitle = (TextView) v.findViewById(R.id.subtitle);
            date = (TextView) v.findViewById(R.id.date);

            progress = (ProgressBar) v.findViewById(R.id.progress);
            downloadButton = (ImageButton) v.findViewById(R.id.download);
            stopButton = (ImageButton) v.findViewById(R.id.stop);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            // Listeners are set again on each attach and replace the earlier ones; both read the
            // book field only when clicked.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AppSequence(v.getContext()).enqueueBook(book).showQueueError();
                }
            });

            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    book.getDownloadTask().cancel();
                }
            });

            // Must stay paired with the unregister on detach so the bus does not keep rows that
            // are no longer shown.
            ContentsDownloader.getInstance().getEventBus().register(this);

            // Events sent while the row was detached were missed, so the state is re-read on
            // attach.
            updateButtons();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            ContentsDownloader.getInstance().getEventBus().unregister(this);
        }

        @Subscribe
        public void onTaskUpdate(ContentDownloadTask task) {
            // Updates for every task reach every attached row; only those keyed by this book's
            // permit key matter.
            if (!Objects.equal(task.getTaskId(), book.getPermitKey())) {
                return;
            }

            updateButtons();
        }

        void updateButtons() {
            switch (book.getStatus()) {
                case NONE:
                    subtitle.setVisibility(View.VISIBLE);
                    date.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                    break;
                case COMPLETE:
                    subtitle.setVisibility(View.VISIBLE);
                    date.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.GONE);
                    break;
                case DOWNLOAD:
                    // INVISIBLE rather than GONE keeps their space in the layout while the
                    // progress bar and stop button are shown.
                    subtitle.setVisibility(View.INVISIBLE);
                    date.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);

                    // Progress is scaled by 100 and truncated; for example, 0.427 becomes 42.
                    progress.setProgress((int) (100 * book.getDownloadTask().getProgress()));
                    break;
            }
        }
    }
}
