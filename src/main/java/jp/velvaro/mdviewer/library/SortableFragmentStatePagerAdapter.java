/*
 * Acts as a fragment-state pager adapter whose cached fragments and saved fragment states are
 * indexed by position but follow their items by id when the data is reordered. Subclasses supply
 * getItem, getItemId and getCount, and itemIds records the ids in the order the cached lists use.
 * On notifyDataSetChanged and after restoreState, updateItemPositions compares that record with
 * the current ids and moves each fragment and saved state to its item's new position, dropping
 * those whose id is gone. instantiateItem and destroyItem queue their work in one
 * FragmentTransaction, which finishUpdate commits synchronously.
 */
package jp.velvaro.mdviewer.library;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public abstract class SortableFragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Opened lazily by instantiateItem or destroyItem and shared by both until finishUpdate
     * commits it.
     */
    private FragmentTransaction currentTransaction = null;

    /**
     * Ids in the order that savedStates and fragments currently follow; empty until first filled.
     */
    private long[] itemIds = new long[0];
    /**
     * Both lists are indexed by position, may be shorter than getCount and may hold null slots.
     */
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    protected Fragment currentPrimaryItem = null;

    public SortableFragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
        // If getCount returns 0 this early, the ids stay empty and instantiateItem fills them
        // later.
        initItemIds();
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment getItem(int position);

    public abstract long getItemId(int position);

    private void updateItemPositions() {
        long[] newItemIds = new long[getCount()];
        for (int i = 0; i < newItemIds.length; i++) {
            newItemIds[i] = getItemId(i);
        }
        // Nothing is moved when the ids and their order are unchanged.
        if (!Arrays.equals(itemIds, newItemIds)) {
            ArrayList<Fragment.SavedState> newSavedStates = new ArrayList<Fragment.SavedState>();
            ArrayList<Fragment> newFragments = new ArrayList<Fragment>();
            // For each old slot, finds where its id now sits; old [10, 20, 30] and new [30, 10]
            // send slot 0 to 1, drop slot 1 and send slot 2 to 0.
            for (int i = 0; i < itemIds.length; i++) {
                int newPosition = -2;
                for (int j = 0; j < newItemIds.length; j++) {
                    if (itemIds[i] == newItemIds[j]) {
                        newPosition = j;
                        break;
                    }
                }
                // An id no longer present leaves newPosition at -2, so that slot's state and
                // fragment are dropped.
                if (newPosition < 0) {
                    continue;
                }
                if (i < savedStates.size()) {
                    Fragment.SavedState state = savedStates.get(i);
                    if (state != null) {
                        // Pads with nulls so that set() at newPosition is in range.
                        while (newSavedStates.size() <= newPosition) {
                            newSavedStates.add(null);
                        }
                        newSavedStates.set(newPosition, state);
                    }
                }
                if (i < fragments.size()) {
                    Fragment fragment = fragments.get(i);
                    if (fragment != null) {
                        while (newFragments.size() <= newPosition) {
                            newFragments.add(null);
                        }
                        newFragments.set(newPosition, fragment);
                    }
                }
            }
            itemIds = newItemIds;
            savedStates = newSavedStates;
            fragments = newFragments;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Remapping first means the pager's refresh finds fragments and states already at their
        // new positions.
        updateItemPositions();
        super.notifyDataSetChanged();
    }

    /**
     * Fills the ids only once and only when there are items, so a record that already exists or
     * was restored is not overwritten.
     */
    public void initItemIds() {
        if (itemIds.length == 0) {
            int count = getCount();
            if (count > 0) {
                itemIds = new long[count];
                for (int i = 0; i < itemIds.length; i++) {
                    itemIds[i] = getItemId(i);
                }
            }
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Makes sure the ids exist before a fragment is cached, in case the constructor saw no
        // items.
        initItemIds();

        // If we already have this item instantiated, there is nothing
        // to do.  This can happen when we are restoring the entire pager
        // from its saved state, where the fragment manager has already
        // taken care of restoring the fragments we previously had instantiated.
        if (fragments.size() > position) {
            Fragment f = fragments.get(position);
            if (f != null) {
                return f;
            }
        }

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        // A new fragment receives the state saved when its item was last destroyed, if there is
        // one.
        Fragment fragment = getItem(position);
        if (savedStates.size() > position) {
            Fragment.SavedState fss = savedStates.get(position);
            if (fss != null) {
                fragment.setInitialSavedState(fss);
            }
        }
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // The menu and user-visible hint stay off until setPrimaryItem selects this page.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        currentTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        // The fragment is found by identity, so its state is saved in its own slot even if
        // positions have shifted.
        int index = fragments.indexOf(fragment);
        if (index >= 0) {
            while (savedStates.size() <= index) {
                savedStates.add(null);
            }
            savedStates.set(index, fragmentManager.saveFragmentInstanceState(fragment));
            fragments.set(index, null);
        }

        currentTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Only the primary page shows its menu and has the visible hint; the previous primary page
        // is switched off.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // Commits at once even after the host has saved its state, then runs any other pending
            // transactions.
            currentTransaction.commitNowAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return ((Fragment) o).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // Records the current ids so they are saved under "itemids" next to the states and
        // fragments.
        itemIds = new long[getCount()];
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = getItemId(i);
        }

        Bundle state = null;
        // Returns null when there are no states, fragments or ids; otherwise states go under
        // "states" and each live fragment under "f" followed by its index.
        if (savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                String key = "f" + i;
                fragmentManager.putFragment(state, key, f);
            }
        }

        if (itemIds.length > 0) {
            if (state == null) {
                state = new Bundle();
            }

            state.putLongArray("itemids", itemIds);
        }

        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            // With no ids in the bundle the record is empty, and updateItemPositions then drops
            // restored slots whenever the adapter has items.
            itemIds = bundle.getLongArray("itemids");
            if (itemIds == null) {
                itemIds = new long[0];
            }
            Parcelable[] fss = bundle.getParcelableArray("states");
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    savedStates.add((Fragment.SavedState) fss[i]);
                }
            }
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // Fragment keys are "f" followed by the slot index that saveState wrote.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    // A fragment that cannot be restored is logged and its slot stays empty.
                    try {
                        Fragment f = fragmentManager.getFragment(bundle, key);
                        if (f != null) {
                            while (fragments.size() <= index) {
                                fragments.add(null);
                            }
                            f.setMenuVisibility(false);
                            fragments.set(index, f);
                        } else {
                            Log.w("SortableFragmentStatePA", "Bad fragment at key " + key);
                        }
                    } catch (Exception e) {
                        Log.w("SortableFragmentStatePA", "Cannot restore fragment " + key, e);
                    }
                }
            }

            // Moves the restored fragments and states from the saved order to the current order.
            updateItemPositions();
        }
    }
}
