/*
 * Shows the books of one shelf, or of one series within a shelf when seriesId is set, in a
 * RecyclerView that switches between a list and a grid drawn over shelf artwork. Rows come from a
 * LibraryData cursor, which is reloaded on start and on each data, title-mode or sort event.
 * Events arrive only between onStart and onStop, where the fragment registers and unregisters with
 * LibraryData and the app bus. A long press either drags an item to reorder it or opens a
 * contextual action mode for multi-selection, whose move, lock, unlock and delete actions act on
 * the checked item ids. Checked positions are carried through saved state and reopen the action
 * mode after restore.
 */
package jp.velvaro.mdviewer.library;

import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.hannesdorfmann.fragmentargs.FragmentArgs;
import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import icepick.Icepick;
import icepick.State;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.app.SwipeRefreshCompleteEvent;
import jp.velvaro.mdviewer.data.event.DataChangeEvent;
import jp.velvaro.mdviewer.ui.TintUtils;

import org.greenrobot.eventbus.Subscribe;

@FragmentWithArgs
public class ShelfFragment extends Fragment {
    /**
     * Shelf whose books are loaded; also matched against ActionModeChangeEvent.shelfId to decide
     * whether an event is for this page.
     */
    @Arg
    long shelfId;

    /**
     * Decides which of the lock and unlock menu items is shown, and the target side passed to
     * moveBooks (!secret).
     */
    @Arg
    boolean secret;

    /**
     * Null for a whole shelf; non-null makes this a series shelf, which sets the activity title
     * from the series, turns off series grouping and turns off drag reordering.
     */
    @Arg
    String seriesId;

    /**
     * Used only as a bridge between the adapter and saved state: filled from the adapter just
     * before saving and pushed back into it after restore.
     */
    @State
    int[] checkedItemPositions;

    private LibraryData libraryData;

    /**
     * Non-null only while selection mode is active: set in onCreateActionMode and cleared in
     * onDestroyActionMode. Much of the code uses it as the "selecting" flag.
     */
    private ActionMode actionMode;
    private ShelfBookAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ShelfItemDecoration itemDecoration;
    private ListItemDecoration listItemDecoration;
    /**
     * Column width for ShelfLayoutManager: the natural width of one grid item plus the
     * decoration's left and right spacing.
     */
    private int gridItemWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills shelfId, secret and seriesId from the arguments bundle set by
        // ShelfFragmentBuilder.
        FragmentArgs.inject(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_shelf, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only posts the request; the spinner is stopped later, when
                // SwipeRefreshCompleteEvent arrives.
                AppBus.post(new SwipeRefreshEvent(getContext()));
            }
        });
        // 本棚のRecyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // Handles drag reordering only; swiping is turned off in the callback.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelperCallback());
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter = new ShelfBookAdapter(new AdapterListener());
        recyclerView.setAdapter(adapter);

        // A detached grid item is measured with unspecified specs to get its natural width. This
        // is only the item itself; the decoration spacing is added in onActivityCreated.
        View gridItemView = inflater.inflate(R.layout.library_grid_item, container, false);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        gridItemView.measure(unspecified, unspecified);

        gridItemWidth = gridItemView.getMeasuredWidth();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        libraryData = LibraryData.getInstance(getActivity());

        if (isSeriesShelf()) {
            getActivity().setTitle(libraryData.getSeriesTitle(seriesId));
        }

        FragmentActivity activity = getActivity();
        itemDecoration = new ShelfItemDecoration(activity, libraryData.isRightToLeft());
        listItemDecoration = new ListItemDecoration(activity);

        Rect rect = new Rect();
        // getItemOffsets ignores its view, parent and state, so nulls are accepted; it writes
        // horizontalSpacing on both sides of the rect.
        itemDecoration.getItemOffsets(rect, null, null, null);
        // Depends on onCreateView having run first. Example: a 100 px item with 8 px spacing gives
        // 100 + 8 + 8 = 116 px columns.
        gridItemWidth += rect.left + rect.right;

        // Needs both decorations and the final gridItemWidth, so it can run only after they are
        // built above.
        updateLayout();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The adapter already exists from onCreateView, so it can take the restored positions. On
        // first creation nothing is restored and the field stays null.
        Icepick.restoreInstanceState(this, savedInstanceState);

        adapter.setCheckedItemPositions(checkedItemPositions);
        if (adapter.getSelectedCount() > 0) {
            // -1 opens the action mode without checking any further item, keeping exactly the
            // restored selection.
            startSelection(-1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are missed while stopped, so the cursor is reloaded here before listening again.
        reloadCursor();
        libraryData.register(this);
        AppBus.getBus().register(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result comes from the shelf picker opened by moveItems. Only a missing intent is
        // checked; requestCode and resultCode are not.
        if (data == null) {
            return;
        }
        // The ids must be read before actionMode.finish(), because ending the mode clears the
        // adapter's selection.
        long[] bookIds = adapter.getCheckedItemIds();
        // Falls back to 0 when the extra is absent.
        long shelfId = data.getLongExtra("current_shelf_id", 0);
        libraryData.moveBooks(bookIds, shelfId, isSeriesGrouping());
        actionMode.finish();
        libraryData.selectShelf(shelfId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        checkedItemPositions = adapter.getCheckedItemPositions();
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        libraryData.unregister(this);
        AppBus.getBus().unregister(this);
    }

    @Subscribe
    public void onDataChanged(DataChangeEvent event) {
        reloadCursor();
    }

    @Subscribe
    public void onTitleModeChanged(LibraryData.TitleModeChangeEvent event) {
        reloadCursor();
    }

    @Subscribe
    public void onActionModeChanged(LibraryData.ActionModeChangeEvent event) {
        // Every shelf page subscribes to this event, so events for other shelves are ignored.
        if(event.shelfId != shelfId) {
            return ;
        }
        // -1 means "select all". Any other position starts selection with item 0 checked, not
        // event.position.
        if(event.position == -1) {
            startSelectingAll();
        } else {
            startSelection(0);
        }
    }

    @Subscribe
    public void onSortTypeChanged(LibraryData.SortTypeChangeEvent event) {
        reloadCursor();
    }

    @Subscribe
    public void onLayoutModeChanged(LibraryData.LayoutModeChangeEvent event) {
        updateLayout();
    }

    @Subscribe
    public void onSwipeRefreshCompleted(SwipeRefreshCompleteEvent event) {
        swipeRefreshLayout.setRefreshing(false);
    }

    private void updateLayout() {
        FragmentActivity activity = getActivity();

        // Both decorations are removed before one is added, so repeated layout switches never
        // stack decorations.
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.removeItemDecoration(listItemDecoration);
        if (libraryData.isListLayout()) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.addItemDecoration(listItemDecoration);
        } else {
            recyclerView.setLayoutManager(new ShelfLayoutManager(activity, gridItemWidth));
            recyclerView.addItemDecoration(itemDecoration);
        }
        // Pushes the current list/grid mode into the adapter after the layout manager and
        // decoration are swapped.
        if (adapter != null) {
            adapter.setListMode(libraryData.isListLayout());
        }
    }

    private void startSelectingAll() {
        int itemCount = adapter.getItemCount();
        // Checks every row before the action mode is opened, so the menu is built with everything
        // already selected.
        for(int i = 0; i < itemCount; i++)
            adapter.setItemChecked(i, true);
        ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
        updateSelectionTitle();
    }

    private void startSelection(int position) {
        if(position >= 0)
            adapter.setItemChecked(position, true);
        ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
        updateSelectionTitle();
    }

    private void updateSelectionTitle() {
        // Formats R.string.selected with the current count, e.g. 3 selected books gives that
        // string filled with 3.
        String title = getString(R.string.selected, adapter.getSelectedCount());
        actionMode.setTitle(title);
    }

    /**
     * Rows stand for whole series only on a normal shelf with grouping on; inside a series shelf
     * they are single books. The result steers loading, moving and deleting.
     */
    private boolean isSeriesGrouping() {
        return libraryData.isSeriesGroupingEnabled() && !isSeriesShelf();
    }

    private boolean isSeriesShelf() {
        return seriesId != null;
    }

    /**
     * Drag reordering needs manual sort and is never allowed inside a series shelf.
     */
    private boolean canReorder() {
        return !isSeriesShelf() && libraryData.isManualSort();
    }

    private void reloadCursor() {
        // A null seriesId loads the whole shelf.
        Cursor cursor = libraryData.loadCursor(shelfId, seriesId);
        adapter.setCursor(cursor, isSeriesGrouping(), isSeriesShelf());
    }

    /**
     * Drag-to-reorder callback that also detects a long press released without movement and turns
     * it into the start of selection.
     */
    class ItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {
        private int selectedPosition = -1;
        private boolean moved;

        ItemTouchHelperCallback() {
            // Zero flags are fine here because getDragDirs is overridden and swipe is disabled.
            super(0, 0);
        }

        @Override
        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // A list moves only vertically; a grid can also move sideways across columns.
            if (libraryData.isListLayout()) {
                return ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            } else {
                return ItemTouchHelper.UP | ItemTouchHelper.DOWN
                        | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Dragging is off while selecting and when the order can't be changed by hand.
            return actionMode == null && canReorder();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int srcPosition = viewHolder.getAdapterPosition();
            int tgtPosition = target.getAdapterPosition();

            long itemId = adapter.getItemId(srcPosition);
            // The move is written through LibraryData with adapter notifications suppressed, then
            // reported to the RecyclerView as a single item move.
            adapter.setSuppressNotify(true);
            libraryData.moveItem(adapter.getCursor(), itemId, srcPosition, tgtPosition, isSeriesGrouping());
            adapter.setSuppressNotify(false);

            adapter.notifyItemMoved(srcPosition, tgtPosition);
            // Read when the drag ends, to tell a reorder from a still long press.
            moved = true;
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // A non-null holder means a drag began, so its position is recorded; null means the
            // gesture ended.
            if (viewHolder != null) {
                selectedPosition = viewHolder.getAdapterPosition();
            } else {
                if (moved) { // 並び替え
                    moved = false;
                } else { // 移動なしの長押し
                    // A long press that never moved opens selection with the pressed item checked.
                    startSelection(selectedPosition);
                }
                // Reset so the next gesture starts clean.
                selectedPosition = -1;
            }
        }
    }

    class AdapterListener implements ShelfBookAdapter.Listener {
        @Override
        public void onItemClick(int position) {
            // While selecting, a tap toggles the item instead of opening it.
            if (actionMode != null) {
                toggleSelection(position);
                // Checked again because toggleSelection finishes the mode when the last item is
                // unchecked, which clears actionMode.
                if (actionMode != null) {
                    // An empty list counts as not all checked, so "select all" stays visible.
                    boolean allChecked = adapter.getItemCount() > 0 && adapter.getItemCount() == adapter.getSelectedCount();
                    Menu menu = actionMode.getMenu();
                    menu.findItem(R.id.selection_all).setVisible(!allChecked);
                    menu.findItem(R.id.unselection_all).setVisible(allChecked);
                }
            } else {
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                // In grouped view the row is a series: a nested fragment for it replaces this one
                // and is put on the back stack, so Back returns to the shelf.
                if (isSeriesGrouping()) {
                    String seriesId = cursor.getString(cursor.getColumnIndex("series_id"));
                    ShelfFragment fragment = new ShelfFragmentBuilder(secret, shelfId)
                            .setSeriesId(seriesId)
                            .build();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                            .replace(R.id.shelf, fragment, "ShelfFragmentSeries")
                            .addToBackStack("ShelfFragmentSeries")
                            .commit();
                    return;
                }
                // Otherwise the row is a single book, posted with both of its ids.
                long userBookId = cursor.getLong(cursor.getColumnIndex("user_book_id"));
                String bookId = cursor.getString(cursor.getColumnIndex("book_id"));

                AppBus.post(new BookSelectEvent(getActivity(), userBookId, bookId));
            }

        }

        @Override
        public boolean onItemLongClick(int position) {
            // When not selecting and reordering is allowed, nothing happens here: the drag helper
            // owns the long press and starts selection on release if nothing moved.
            if (actionMode != null) { // すでに選択モード
                toggleSelection(position);
            } else if (!canReorder()) { // 移動できなければ選択モード
                startSelection(position);
            }
            return true;
        }

        void toggleSelection(int position) {
            boolean checked = adapter.isItemChecked(position);
            adapter.setItemChecked(position, !checked);
            updateSelectionTitle();
            // Unchecking the last item ends selection mode.
            if (adapter.getSelectedCount() == 0) {
                actionMode.finish();
            }
        }
    }

    class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored first, because the later title and menu updates read the field.
            actionMode = mode;

            mode.getMenuInflater().inflate(R.menu.library_shelf_edit, menu);

            // Menu icons are tinted with colorAccent resolved from the toolbar theme; the
            // TypedArray is recycled once the id is read.
            TypedArray ta = getContext().obtainStyledAttributes(new int[]{R.attr.toolbarTheme});
            int resId = ta.getResourceId(0, 0);
            TintUtils.tintMenuFromAttr(getContext(), resId, menu, R.attr.colorAccent);
            ta.recycle();

            // Lock appears on normal shelves and unlock on secret ones, each only when the secret
            // feature is enabled; each is titled as going to the other shelf.
            menu.findItem(R.id.lock).setVisible(!secret && libraryData.isSecretEnabled())
                    .setTitle(getString(R.string.go_to, getString(R.string.secret_shelf)));
            menu.findItem(R.id.unlock).setVisible(secret && libraryData.isSecretEnabled())
                    .setTitle(getString(R.string.go_to, getString(R.string.normal_shelf)));
            boolean allChecked = adapter.getItemCount() > 0 && adapter.getItemCount() == adapter.getSelectedCount();
            menu.findItem(R.id.selection_all).setVisible(!allChecked);
            menu.findItem(R.id.unselection_all).setVisible(allChecked);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.selection_all:
                    selectAll(mode);
                    break;
                case R.id.unselection_all:
                    unselectAll(mode);
                    break;
                case R.id.move:
                    moveItems(mode);
                    break;
                case R.id.lock:
                case R.id.unlock:
                    lockOrUnlock(mode);
                    break;
                case R.id.delete:
                    deleteItems(mode);
                    break;
                default:
                    // Items not listed are left unhandled.
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether from code or from the user, so the selection is
            // always cleared with it.
            adapter.clearSelection();
            actionMode = null;
        }

        private void selectAll(ActionMode mode) {
            int itemCount = adapter.getItemCount();
            for (int i = 0; i < itemCount; i++)
                adapter.setItemChecked(i, true);

            Menu menu = mode.getMenu();
            // Example: 5 rows all checked gives allChecked true, so "unselect all" is shown
            // instead of "select all".
            boolean allChecked = itemCount > 0 && itemCount == adapter.getSelectedCount();
            updateSelectionTitle();
            menu.findItem(R.id.selection_all).setVisible(!allChecked);
            menu.findItem(R.id.unselection_all).setVisible(allChecked);
        }

        private void unselectAll(ActionMode mode) {
            int itemCount = adapter.getItemCount();
            for (int i = 0; i < itemCount; i++)
                adapter.setItemChecked(i, false);
            updateSelectionTitle();
            Menu menu = mode.getMenu();
            boolean allChecked = itemCount > 0 && itemCount == adapter.getSelectedCount();
            menu.findItem(R.id.selection_all).setVisible(!allChecked);
            menu.findItem(R.id.unselection_all).setVisible(allChecked);
            // Unselecting everything also ends the mode; onDestroyActionMode then clears the
            // selection.
            mode.finish();
        }

        private void moveItems(ActionMode mode) {
            // The mode stays open until onActivityResult moves the books and finishes it. The
            // current shelf id comes from LibraryData, not from this fragment's shelfId.
            Intent intent = ShelfSelectActivity.createIntent(getActivity(),
                    libraryData.getCurrentShelfId(), true, libraryData.isSecretMode());
            startActivityForResult(intent, 0);
        }

        private void lockOrUnlock(final ActionMode mode) {
            // Moves the checked books to the opposite normal/secret side, and finishes the mode
            // only after the sequence's then step runs.
            new LibrarySequence(getActivity())
                    .moveBooks(isSeriesGrouping(), !secret, adapter.getCheckedItemIds())
                    .then(new Runnable() {
                        @Override
                        public void run() {
                            mode.finish();
                        }
                    });
        }

        private void deleteItems(final ActionMode mode) {
            // Deletes the checked books (or series when grouped), and finishes the mode only after
            // the sequence's then step runs.
            new LibrarySequence(getActivity())
                    .deleteBooks(isSeriesGrouping(), adapter.getCheckedItemIds())
                    .then(new Runnable() {
                        @Override
                        public void run() {
                            mode.finish();
                        }
                    });
        }
    }
}
