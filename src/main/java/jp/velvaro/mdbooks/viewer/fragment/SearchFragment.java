/*
 * Search screen that lists past queries, stored as a JSON string array under "SearchQuery" in the
 * "MDBViewer" preferences. Submitting a query or tapping a past one builds a BasePageLocator
 * holding only that text and passes it to the target fragment's onActivityResult. onCreateView
 * loads the list that the adapter and both listeners share, and onDestroyView trims it and writes
 * it back.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;

public class SearchFragment extends Fragment {

    /**
     * Newest first; the same list backs the adapter, so any change needs notifyDataSetChanged.
     */
    private ArrayList<String> queries;

    private ArrayAdapter<String> adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wrapping the activity in MDBViewerTheme makes the inflated views use that theme whatever
        // the host activity's theme is.
        Context wrapper = new ContextThemeWrapper(getActivity(), R.style.MDBViewerTheme);
        LayoutInflater themeInflater = inflater.cloneInContext(wrapper);
        View dialogView = themeInflater.inflate(R.layout.mdb_viewer_search, container, false);

        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("MDBViewer", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        // The "[]" default yields an empty list on first use.
        queries = gson.fromJson(sharedPreferences.getString("SearchQuery", "[]"), type);

        SearchView searchView = (SearchView)dialogView.findViewById(R.id.search);
        searchView.setOnQueryTextListener(new QueryTextListener());

        ListView listView = (ListView) dialogView.findViewById(R.id.list);
        adapter = new ArrayAdapter<>(wrapper, android.R.layout.simple_list_item_1, queries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());

        return dialogView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 20件まで記憶する
        if (queries.size() > 20) {
            queries.remove(20);
        }

        // Jsonに変換して記憶
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MDBViewer", Context.MODE_PRIVATE);
        String json = new Gson().toJson(queries);
        sharedPreferences.edit().putString("SearchQuery", json).apply();
    }

    private class QueryTextListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Inserted at the front to keep newest first; a repeated query is added again as a
            // separate entry.
            queries.add(0, query);
            adapter.notifyDataSetChanged();
            returnLocator(query);
            // Returning false leaves SearchView to run its default submit handling.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            // The clicked AdapterView's adapter is the ArrayAdapter over queries, so the item is
            // the stored query string.
            String keyword = (String) adapter.getItem(position);
            returnLocator(keyword);
        }
    }

    /**
     * Requires a target fragment set with setTargetFragment; the locator goes under the
     * "pageLocator" extra.
     */
    private void returnLocator(String query) {
        BasePageLocator locator = BasePageLocator.builder().text(query).build();

        Intent data = new Intent();
        data.putExtra("pageLocator", locator);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
    }
}
