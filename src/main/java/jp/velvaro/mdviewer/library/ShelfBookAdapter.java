/*
 * Feeds a RecyclerView from a cursor of shelf books and shows every row as either a grid cell or a
 * list entry, chosen by listMode. View types are layout resource ids, so onCreateViewHolder
 * inflates the type directly and picks the holder class from it. Binding moves the shared cursor
 * to the position, marks the row activated when it is checked, loads the cover, and hands the book
 * id to the row's ProgressView. In list mode it also sets the title and author. Clicks and long
 * clicks go to the Listener with the holder's adapter position.
 */
package jp.velvaro.mdviewer.library;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.main.AppFile;

class ShelfBookAdapter extends CheckableAdapter {
    interface Listener {
        void onItemClick(int position);

        boolean onItemLongClick(int position);
    }

    /**
     * The adapter owns this cursor: setCursor closes it when it is replaced. It is null until
     * setCursor is first called, and getItemCount needs it.
     */
    private Cursor cursor;
    /**
     * Column indices are cached for the current cursor; Cursor.getColumnIndex gives -1 for a
     * missing column.
     */
    private int idColumn;
    private int bookIdColumn;
    private int bookNameColumn;
    private int seriesNameColumn;
    private int authorNameColumn;
    private boolean seriesOnly;
    private boolean bookNameOnly;
    private Listener listener;
    private boolean listMode;
    /**
     * When true, setCursor skips notifyDataSetChanged, and the caller is left to notify.
     */
    private boolean suppressNotify;

    public Cursor getCursor() {
        return cursor;
    }

    public void setSuppressNotify(boolean suppressNotify) {
        this.suppressNotify = suppressNotify;
    }

    ShelfBookAdapter(Listener listener) {
        this.listener = listener;
        // Item ids come from the _id column, so RecyclerView can match rows across cursor swaps.
        setHasStableIds(true);
    }

    void setCursor(Cursor cursor, boolean seriesOnly, boolean bookNameOnly) {
        if (this.cursor != null) {
            // The old cursor is closed before it is replaced, so callers must stop using a cursor
            // once they pass in a new one.
            this.cursor.close();
        }

        this.cursor = cursor;
        this.seriesOnly = seriesOnly;
        this.bookNameOnly = bookNameOnly;
        // Indices are read again because the new cursor may order its columns differently.
        idColumn = cursor.getColumnIndex("_id");
        bookIdColumn = cursor.getColumnIndex("book_id");
        bookNameColumn = cursor.getColumnIndex("book_name");
        seriesNameColumn = cursor.getColumnIndex("series_name");
        authorNameColumn = cursor.getColumnIndex("author_name");
        if (!suppressNotify) {
            notifyDataSetChanged();
        }
    }

    void setListMode(boolean listMode) {
        this.listMode = listMode;
        // Every row's view type changes, so a full refresh is needed; unlike setCursor, this
        // ignores suppressNotify.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        RecyclerView.ViewHolder vh = null;
        if (viewType == R.layout.library_grid_item) {
            vh = new GridViewHolder(v);
        } else if (viewType == R.layout.library_list_item) {
            vh = new ListViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The single cursor is also moved by getItemId, so each read must follow its own
        // moveToPosition.
        cursor.moveToPosition(position);
        String bookId = cursor.getString(bookIdColumn);

        // Activated state mirrors the checked state kept by CheckableAdapter.
        holder.itemView.setActivated(isChecked(position));

        if (holder instanceof GridViewHolder) {
            ((GridViewHolder) holder).bindBook(bookId);
        } else if (holder instanceof ListViewHolder) {
            String title;
            if (seriesOnly) {
                title = cursor.getString(seriesNameColumn);
            } else if (bookNameOnly) {
                title = cursor.getString(bookNameColumn);
            } else {
                // Series and book name joined by a space; for example, Saga and Vol. 2 give Saga
                // Vol. 2.
                title = cursor.getString(seriesNameColumn) + " " + cursor.getString(bookNameColumn);
            }
            String author = cursor.getString(authorNameColumn);
            ((ListViewHolder) holder).bindList(bookId, title, author);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // All items share one view type at any time.
        return listMode ? R.layout.library_list_item : R.layout.library_grid_item;
    }

    @Override
    public long getItemId(int position) {
        cursor.moveToPosition(position);
        return cursor.getLong(idColumn);
    }

    @Override
    public int getItemCount() {
        return cursor.getCount();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        ProgressView progressView;

        public ViewHolder(View itemView) {
            super(itemView);
            bindViews();

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time and may be RecyclerView.NO_POSITION while
                    // a layout is pending.
                    listener.onItemClick(getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return listener.onItemLongClick(getAdapterPosition());
                }
            });
        }

        /**
         * Called from the base constructor, so the ListViewHolder override runs before its
         * constructor body; its fields have no initializers, so the views assigned here are kept.
         */
        void bindViews() {
            coverView = (ImageView) itemView.findViewById(R.id.image);
            progressView = (ProgressView) itemView.findViewById(R.id.progress);
        }

        void bindBook(String bookId) {
            Picasso.with(null).load(AppFile.getThumbnailUri(bookId))
                    .error(R.drawable.shelf_cover_error)
                    .into(coverView);

            // Recycled holders get a new book id here, which resets the progress level for the new
            // row.
            progressView.setBookId(bookId);
        }
    }

    private class GridViewHolder extends ViewHolder {

        public GridViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class ListViewHolder extends ViewHolder {
        TextView titleView;
        TextView detailView;

        public ListViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindViews() {
            super.bindViews();
            titleView = (TextView) itemView.findViewById(R.id.text);
            detailView = (TextView) itemView.findViewById(R.id.detail);
        }

        void bindList(String bookId, String title, String detail) {
            // Reuses the base binding for the cover and progress before setting the list-only
            // text.
            super.bindBook(bookId);

            titleView.setText(title);
            detailView.setText(detail);
        }
    }
}
