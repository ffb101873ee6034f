/*
 * Tracks checked rows by adapter position and redraws a row when its state changes. Subclasses
 * supply the items, views and stable ids.
 */
package jp.velvaro.mdviewer.library;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

/**
 * A RecyclerView adapter that keeps a checked state per position. Checked ids are the adapter's
 * stable item ids.
 */
abstract class CheckableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds only checked positions, because unchecked ones are deleted, so size() is the checked
     * count. Keys are positions, so inserting or removing items does not shift them.
     */
    private final SparseBooleanArray checked = new SparseBooleanArray();

    boolean isChecked(int position) {
        return isItemChecked(position);
    }

    boolean isItemChecked(int position) {
        return checked.get(position);
    }

    void setItemChecked(int position, boolean value) {
        if (value) {
            checked.put(position, true);
        } else {
            checked.delete(position);
        }
        notifyItemChanged(position);
    }

    int getSelectedCount() {
        return checked.size();
    }

    /**
     * Positions come out in ascending order, since SparseBooleanArray keeps its keys sorted:
     * checking 5 and then 2 gives [2, 5].
     */
    int[] getCheckedItemPositions() {
        int[] positions = new int[checked.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = checked.keyAt(i);
        }
        return positions;
    }

    /**
     * A null array checks nothing.
     */
    void setCheckedItemPositions(int[] positions) {
        checked.clear();
        if (positions != null) {
            for (int position : positions) {
                checked.put(position, true);
            }
        }
        notifyDataSetChanged();
    }

    long[] getCheckedItemIds() {
        long[] ids = new long[checked.size()];
        for (int i = 0; i < ids.length; i++) {
            // Ids are read from the current positions at call time, so after the data changes a
            // checked position maps to whatever item now sits there.
            ids[i] = getItemId(checked.keyAt(i));
        }
        return ids;
    }

    void clearSelection() {
        checked.clear();
        notifyDataSetChanged();
    }
}
