/*
 * Clickable panel with tabs for contents, bookmarks, highlights and search, hosting each page in a
 * ViewPager. Which tabs exist depends on the bookmarkEnabled and textEnabled arguments; the
 * contents tab is always present. Each page targets a headless AdapterFragment, which forwards a
 * selection to this fragment, and this fragment forwards it to its own parent. A chosen location
 * therefore travels page, AdapterFragment, NavigationFragment, parent. The toolbar's navigation
 * button closes the panel by popping the back stack.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

@FragmentWithArgs
public class NavigationFragment extends Fragment {
    @Arg
    Book book;
    @Arg
    ArrayList<? extends PageLocator> toc;
    @Arg
    boolean textEnabled;
    @Arg
    boolean bookmarkEnabled;
    /**
     * Headless child that every page uses as its result target.
     */
    private Fragment adapterFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationFragmentBuilder.injectArguments(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context themeContext = new ContextThemeWrapper(getActivity(), R.style.MDBViewerTheme);
        LayoutInflater li = inflater.cloneInContext(themeContext);

        FragmentManager fragmentManager = getChildFragmentManager();
        // Looked up by tag first, so a rebuilt view reuses a fragment the manager already holds
        // instead of adding a second one.
        adapterFragment = fragmentManager.findFragmentByTag("adapter");
        if (adapterFragment == null) {
            adapterFragment = new AdapterFragment();
            fragmentManager.beginTransaction().add(adapterFragment, "adapter").commit();
        }

        View view = li.inflate(R.layout.mdb_viewer_navigation, container, false);
        // Clickable so taps on empty areas are consumed by this panel and do not reach views
        // beneath it.
        view.setClickable(true);

        TabLayout tab = (TabLayout) view.findViewById(R.id.tab);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);

        // The pages live in the child fragment manager, the same one that holds the adapter
        // fragment.
        pager.setAdapter(new NavigationPagerAdapter(fragmentManager));
        tab.setupWithViewPager(pager);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a parent the result is dropped.
        Fragment parent = getParentFragment();
        if (parent != null) {
            parent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tab order follows the adapter constructor, not this declaration; PageCount is never added as
     * a page.
     */
    private enum PageItem {
        PageToc,
        PageBookmark,
        PageHighlight,
        PageSearch,
        PageCount
    }

    private class NavigationPagerAdapter extends FragmentPagerAdapter {
        private List<PageItem> items = new ArrayList<>();

        /**
         * Builds the tab list once. Contents is always added, bookmarks only when bookmarkEnabled,
         * and highlights and search together only when textEnabled. E.g. bookmarks off and text on
         * gives contents, highlights, search, so position 1 is highlights.
         */
        NavigationPagerAdapter(FragmentManager fm) {
            super(fm);

            items.add(PageItem.PageToc);
            if (bookmarkEnabled) items.add(PageItem.PageBookmark);
            if (textEnabled) {
                items.add(PageItem.PageHighlight);
                items.add(PageItem.PageSearch);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (items.get(position)) {
                case PageToc:
                    return getString(R.string.mdb_viewer_toc);
                case PageBookmark:
                    return getString(R.string.mdb_viewer_bookmark);
                case PageHighlight:
                    return getString(R.string.mdb_viewer_highlight);
                case PageSearch:
                    return getString(R.string.mdb_viewer_search);
                default:
                    // Only PageCount would reach here, and the constructor never adds it.
                    return super.getPageTitle(position);
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (items.get(position)) {
                case PageToc:
                    fragment = TocFragmentBuilder.create(toc);
                    break;
                case PageBookmark:
                    fragment = BookmarkFragmentBuilder.create(book);
                    break;
                case PageHighlight:
                    fragment = HighlightFragmentBuilder.create(book);
                    break;
                case PageSearch:
                    fragment = new SearchFragment();
                    break;
                default:
                    return null;
            }
            // getTargetRequestCode here is this navigation fragment's own request code, so pages
            // answer with the code its opener chose.
            fragment.setTargetFragment(adapterFragment, getTargetRequestCode());
            return fragment;
        }
    }
}
