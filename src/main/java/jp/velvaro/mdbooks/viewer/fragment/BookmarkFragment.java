/*
 * Shows a book's bookmarks as a grid of thumbnails and lets the user open or delete one. onCreate
 * reads the book argument and opens its storage, and onCreateView builds the adapter, which loads
 * the bookmark list from that storage, then attaches click and long-click handlers. A click sends
 * the chosen bookmark under "pageLocator" to the target fragment's onActivityResult. A long click
 * asks for confirmation, then deletes the bookmark, reloads the list and redraws the grid. The
 * page viewer found in onAttach draws each thumbnail.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import java.util.List;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.Bookmark;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.model.StorageProxy;

@FragmentWithArgs
public class BookmarkFragment extends Fragment {
    @Arg
    Book book;
    private PageViewer pageViewer;
    /**
     * Shared by the adapter and the remover; replaced after each deletion instead of edited in
     * place.
     */
    private List<? extends Bookmark> bookmarks;
    private Storage storage;
    private BookmarkAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The viewer is looked up by id in the manager that holds the parent fragment, so it must
        // be registered there; a missing parent throws here.
        pageViewer = (PageViewer) getParentFragment()
                .getFragmentManager()
                .findFragmentById(R.id.mdb_page_viewer);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before createStorage below, because book is only set by this injection; missing
        // arguments throw IllegalStateException.
        BookmarkFragmentBuilder.injectArguments(this);
        storage = book.createStorage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wraps the activity in the viewer theme so the inflated grid uses that theme whatever the
        // host activity's theme is.
        Context themeContext = new ContextThemeWrapper(getActivity(), R.style.MDBViewerTheme);
        LayoutInflater li = inflater.cloneInContext(themeContext);
        adapter = new BookmarkAdapter();
        GridView view = (GridView) li.inflate(R.layout.mdb_viewer_bookmark, container, false);
        view.setAdapter(adapter);
        view.setOnItemClickListener(new BookmarkSelector());
        view.setOnItemLongClickListener(new BookmarkRemover());
        return view;
    }

    private class BookmarkSelector implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bookmark bookmark = (Bookmark) parent.getItemAtPosition(position);
            Intent data = new Intent();
            data.putExtra("pageLocator", bookmark);
            // Calls the target's onActivityResult directly with result code 0; in
            // NavigationFragment the target is an AdapterFragment, which forwards it to its
            // parent.
            getTargetFragment().onActivityResult(getTargetRequestCode(), 0, data);
        }
    }

    private class BookmarkAdapter extends BaseAdapter {
        BookmarkAdapter() {
            // The adapter constructor fills the fragment's bookmarks field, so the list is loaded
            // when onCreateView builds an adapter and again only after a deletion.
            bookmarks = storage.getBookmarks();
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return bookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when an earlier bookmark is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(getActivity());
                convertView = li.inflate(R.layout.mdb_viewer_bookmark_item, parent, false);
            }
            // The id and tag of a recycled view hold the position and bookmark it was last bound
            // to, as set below.
            final int viewId = convertView.getId();
            final Object viewTag = convertView.getTag();
            final Bookmark bookmark = (Bookmark) getItem(position);
            // Rebind only when the recycled view shows another item
            if (viewId != position || viewTag != bookmark) {
                ImageView image = (ImageView) convertView.findViewById(R.id.image);
                // When loadImage returns false the cell shows the 1-based position as text
                // instead, e.g. position 2 shows "3".
                if (!pageViewer.loadImage(image, bookmark)) {
                    TextView text = (TextView) convertView.findViewById(R.id.text);
                    text.setText(String.valueOf(position + 1));
                }
                // The tag is compared by reference above, so any other Bookmark instance, even an
                // equal one, causes a rebind.
                convertView.setId(position);
                convertView.setTag(bookmark);
            }
            return convertView;
        }
    }

    private class BookmarkRemover implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final Bookmark bookmark = (Bookmark) parent.getItemAtPosition(position);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                    new ContextThemeWrapper(getContext(), R.style.MDBViewerTheme));
            builder
                    .setMessage(R.string.mdb_viewer_msg_delete)
                    .setPositiveButton(R.string.mdb_viewer_ok, new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteBookmark(bookmark);
                                }
                            }
                    )
                    .setNegativeButton(R.string.mdb_viewer_cancel, null)
                    .show();
            // Returning true consumes the long click, so the item click listener does not also
            // fire.
            return true;
        }

        /**
         * Runs only from the OK button. Storage changes first, the list is reloaded from it, the
         * grid is told to redraw, and only then are others notified through StorageProxy.
         */
        private void deleteBookmark(Bookmark bookmark) {
            storage.removeBookmark(bookmark);
            // Reassigning the field is enough because the adapter reads bookmarks on every call.
            bookmarks = storage.getBookmarks();
            adapter.notifyDataSetChanged();
            StorageProxy.notifyBookmarkRemoved(bookmark);
        }
    }
}
