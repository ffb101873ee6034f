/*
 * Table-of-contents list. onCreate fills locators from the arguments written by
 * TocFragmentBuilder, onActivityCreated builds one two-line row per locator, and a tap sends that
 * row's locator to the target fragment's onActivityResult under the "pageLocator" extra.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.viewer.model.PageLocator;

@FragmentWithArgs
public class TocFragment extends ThemeListFragment {

    @Arg
    ArrayList<? extends PageLocator> locators;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws IllegalStateException if the fragment was not made through TocFragmentBuilder or
        // lacks the "toc" argument.
        TocFragmentBuilder.injectArguments(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<Map<String, String>> data = new ArrayList<>();
        for (PageLocator locator : locators) {
            Map<String, String> item = new HashMap<>();
            item.put("Title", locator.getText());

            // Page indexes are zero-based, so index 0 shows "Page 1"; a null index leaves out the
            // "Page" key and the second line stays empty.
            Long pageIndex = locator.getPageIndex();
            if (pageIndex != null) {
                String pageStr = "Page " + (pageIndex + 1);
                item.put("Page", pageStr);
            }
            data.add(item);
        }

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data,
                android.R.layout.simple_list_item_2,
                new String[]{"Title", "Page"},
                new int[]{android.R.id.text1, android.R.id.text2});
        setListAdapter(adapter);
    }

    @Override  public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Rows were added one per locator in list order, so the clicked position indexes locators
        // directly.
        PageLocator result = locators.get(position);
        Intent data = new Intent();
        data.putExtra("pageLocator", result);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
    }

}
