/*
 * Pages one ShelfFragment per shelf in LibraryData's shelf list, with the shelf id as the item id.
 * getItemPosition finds a page's current index by shelf id, so fragments follow their shelves when
 * the list changes. It returns POSITION_NONE for shelves that are gone.
 */
package jp.velvaro.mdviewer.library;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import jp.velvaro.mdviewer.data.model.Shelf;

class ShelfPagerAdapter extends SortableFragmentStatePagerAdapter {
    private LibraryData libraryData;
    ShelfPagerAdapter(FragmentManager fm, LibraryData libraryData) {
        super(fm);
        this.libraryData = libraryData;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages that are not ShelfFragments are always reported as gone.
        if(!(object instanceof ShelfFragment)) {
            return POSITION_NONE;
        }
        long shelfId = ((ShelfFragment) object).shelfId;
        for(int i = 0; i < getCount(); i++) {
            if(libraryData.getShelves().get(i).getShelfId() == shelfId)
                return i;
        }
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        Shelf shelf = libraryData.getShelves().get(position);
        // The shelf's favorite flag is passed as the fragment's secret argument.
        return ShelfFragmentBuilder.newInstance(shelf.isFavorite(), shelf.getShelfId());
    }

    @Override
    public long getItemId(int position) {
        return libraryData.getShelves().get(position).getShelfId();
    }

    @Override
    public int getCount() {
        // With no LibraryData the pager shows zero pages.
        return libraryData == null? 0: libraryData.getShelves().size();
    }
}
