/*
 * Lists a book's highlights by their text and lets the user jump to one or delete one. onCreate
 * injects the book argument, opens its storage and loads the highlights, and onActivityCreated
 * turns them into rows of a plain string adapter. The rows and highlights share positions. A tap
 * sends the highlight under "pageLocator" to the target fragment. A long press asks for
 * confirmation, removes the highlight from storage, rebuilds the rows and notifies StorageProxy.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.Highlight;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.model.StorageProxy;

@FragmentWithArgs
public class HighlightFragment extends ThemeListFragment implements AdapterView.OnItemLongClickListener {
    @Arg
    Book book;
    private List<? extends Highlight> highlights;
    private Storage storage;
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighlightFragmentBuilder.injectArguments(this);
        storage = book.createStorage();
        // Loaded before the view exists, so onActivityCreated can build the rows from it.
        highlights = storage.getHighlights();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Long presses need this separate listener because the list fragment only routes plain
        // item clicks to onListItemClick.
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<String> list = new ArrayList<>();
        // One row per highlight, in list order, holding only its text.
        for (PageLocator locator : highlights) {
            list.add(locator.getText());
        }
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, list);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes highlights directly, which holds because the rows were built from
        // this list in the same order.
        PageLocator locator = highlights.get(position);

        Intent data = new Intent();
        data.putExtra("pageLocator", locator);
        // Result code is always 0; the locator goes directly to the target fragment's
        // onActivityResult.
        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, data);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int index, long id) {
        // Captured before the dialog opens, so the confirmed deletion removes the highlight that
        // was pressed.
        final Highlight highlight = highlights.get(index);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder
                .setMessage(R.string.mdb_viewer_msg_delete)
                .setPositiveButton(R.string.mdb_viewer_ok, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                storage.removeHighlight(highlight.getId());
                                // Storage is reloaded and the rows are rebuilt from it.
                                // This keeps the rows and highlights aligned by position.
                                highlights = storage.getHighlights();
                                adapter.clear();
                                for (PageLocator locator : highlights) {
                                    adapter.add(locator.getText());
                                }
                                StorageProxy.notifyHighlightRemoved(highlight.getId());
                            }
                        }
                )
                .setNegativeButton(R.string.mdb_viewer_cancel, null)
                .show();
        // Returning true consumes the long press, so no item click follows.
        return true;
    }
}
