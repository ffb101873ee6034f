/*
 * Lists the shelves of one mode, secret or normal as chosen by an intent extra, and lets the user
 * pick one, add a new one, or rename, reorder and delete shelves. In normal mode a tap returns the
 * tapped shelf's id as the activity result and finishes. The toolbar's edit item starts an action
 * mode whose start and finish hooks flip selectionMode. That flag turns taps into rename dialogs,
 * shows drag handles and enables drag and swipe in the ItemTouchHelper callback. The adapter holds
 * the shelf list and the current shelf id, and writes each edit through DB or Shelf.saveModel
 * before notifying the RecyclerView; a swipe waiting on a confirmation dialog is tracked so that
 * scrolling, cancelling or leaving selection mode redraws the row.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.ui.TintUtils;

public class ShelfSelectActivity extends AppCompatActivity {

    private RecyclerView recyclerView;

    private ShelfAdapter adapter;

    /**
     * True while the edit action mode is active; read by row binding, the row click listener and
     * the touch callback.
     */
    private boolean selectionMode;

    /**
     * Taken from the intent; when false, the row of the current shelf reports no swipe directions.
     */
    private boolean deletable;

    /**
     * Chooses which shelves DB.getShelves loads and which kind DB.getShelfByType creates for new
     * shelves.
     */
    private boolean secretMode;

    // Row swiped away while its delete confirmation is open, or -1
    private int pendingSwipePosition = -1;

    /**
     * Builds the launch intent; the extra keys must match those read in onCreate, where a missing
     * shelf id reads as -1 and missing flags read as false.
     */
    public static Intent createIntent(Context context, long currentShelfId, boolean deletable, boolean secretMode) {
        Intent intent = new Intent(context, ShelfSelectActivity.class);
        intent.putExtra("current_shelf_id", currentShelfId);
        intent.putExtra("deletable", deletable);
        intent.putExtra("secret_mode", secretMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.library_shelf_selection);

        Intent intent = getIntent();
        long currentShelfId = intent.getLongExtra("current_shelf_id", -1);
        deletable = intent.getBooleanExtra("deletable", false);
        secretMode = intent.getBooleanExtra("secret_mode", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Loaded once; later edits change this list in place alongside the database, so it is
        // never reloaded.
        adapter = new ShelfAdapter(currentShelfId, DB.getShelves(secretMode));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addItemDecoration(new ListItemDecoration(this));

        // Adds drag-to-reorder and swipe-to-delete; both stay off until selection mode is on, as
        // decided in swipeCallback.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button asks for a name with empty input not accepted, and appends the
        // entered name as a new shelf at the end of the list.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(v.getContext())
                        .title(R.string.input_shelf_name)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input("本棚名", null, false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                adapter.addShelf(input.toString());
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.shelf_select, menu);

        // Resolves the toolbar theme resource from the activity theme so menu icons get that
        // theme's accent color; the TypedArray is recycled once the id is read.
        TypedArray toolbarTheme = obtainStyledAttributes(new int[]{R.attr.toolbarTheme});
        TintUtils.tintMenuFromAttr(this, toolbarTheme.getResourceId(0, 0), menu, R.attr.colorAccent);
        toolbarTheme.recycle();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.edit) {
            // The action mode adds no actions of its own; its start and finish are observed in
            // onSupportActionModeStarted and onSupportActionModeFinished below.
            startSupportActionMode(actionModeCallback);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Selection mode follows the action mode's lifetime, so it ends whenever the mode finishes.
     */
    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        setSelectionMode(true);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        setSelectionMode(false);
    }

    /**
     * Returning true from onCreateActionMode is what lets the mode start; no action items are
     * handled.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };

    /**
     * Entering or leaving selection mode puts back any half-swiped row and rebinds every row so
     * the drag handles appear or hide.
     */
    public void setSelectionMode(boolean selection) {
        selectionMode = selection;
        clearPendingSwipe();
        adapter.notifyDataSetChanged();
    }

    /**
     * Any change of scroll state puts back a row left swiped while its delete dialog is open.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            clearPendingSwipe();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    /**
     * Vertical drag reorders rows and horizontal swipe deletes them.
     */
    private ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN,
            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // When deleting the current shelf is not allowed, its row reports no swipe directions,
            // so it cannot be swiped away.
            if (!deletable && adapter.isCurrentShelf(viewHolder.getAdapterPosition())) {
                return 0;
            } else {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Long-press dragging works only in selection mode.
            return selectionMode;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            // Swiping also needs at least two shelves, so a deletion never empties the list and
            // deleteShelf can fall back to index 0.
            return selectionMode && adapter.getItemCount() > 1;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Each move is saved and applied to the list as soon as the helper reports it.
            adapter.moveShelf(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Captured now, because the dialog callback runs later and uses this value.
            final int position = viewHolder.getAdapterPosition();

            // Only a shelf whose hasBooks() is true gets a confirmation dialog; any other shelf is
            // deleted at once.
            if (adapter.isDeletable(position)) {
                new MaterialDialog.Builder(ShelfSelectActivity.this)
                        .content(R.string.title_delete_shelf)
                        .positiveText(R.string.delete)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                adapter.deleteShelf(position);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                clearPendingSwipe();
                            }
                        })
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                clearPendingSwipe();
                            }
                        })
                        .show();
                // Recorded after show() so clearPendingSwipe can redraw this row if the deletion
                // is cancelled or interrupted.
                pendingSwipePosition = position;
            } else {
                adapter.deleteShelf(position);
            }
        }
    };

    // Redraws a swiped row whose deletion was not confirmed
    public void clearPendingSwipe() {
        // A value of -1 means no swiped row is waiting.
        if (pendingSwipePosition < 0) {
            return;
        }
        adapter.notifyItemChanged(pendingSwipePosition);
        // Reset so a later scroll or mode change does not rebind the row a second time.
        pendingSwipePosition = -1;
    }

    /**
     * Holds the shelves in display order and the current shelf id; each mutating method first
     * saves through DB or the Shelf model, then updates the list, then notifies the RecyclerView.
     */
    private class ShelfAdapter extends RecyclerView.Adapter<ShelfItemHolder> {

        private long currentShelfId;

        private List<Shelf> shelves;

        public ShelfAdapter(long currentShelfId, List<Shelf> shelves) {
            this.currentShelfId = currentShelfId;
            this.shelves = shelves;
        }

        @Override
        public ShelfItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // One click listener is shared by all rows; it works out the row's position itself.
            View itemView = inflater.inflate(R.layout.library_shelf_selection_item, parent, false);
            itemView.setOnClickListener(itemClickListener);

            ImageView dragView = (ImageView) itemView.findViewById(R.id.drag);
            TintUtils.tintImageView(dragView, getResources().getColor(R.color.library_shelf_selection_drag));

            ImageView checkView = (ImageView) itemView.findViewById(R.id.check);
            TintUtils.tintImageView(checkView, getResources().getColor(R.color.app_accent));

            return new ShelfItemHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ShelfItemHolder holder, int position) {
            Shelf shelf = shelves.get(position);
            boolean isCurrentShelf = true;
            if (shelf.getShelfId() != currentShelfId) {
                isCurrentShelf = false;
            }
            holder.titleView.setText(shelf.name);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the check or
            // drag icon shows.
            holder.checkView.setVisibility(isCurrentShelf ? View.VISIBLE : View.INVISIBLE);
            holder.dragView.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return shelves.size();
        }

        @Override
        public long getItemId(int position) {
            return shelves.get(position).getShelfId();
        }

        private void renameShelf(int position, String name) {
            Shelf shelf = shelves.get(position);
            shelf.name = name.toString();
            shelf.saveModel();
            notifyItemChanged(position);
        }

        public void moveShelf(int fromPosition, int toPosition) {
            // DB.reorderShelf receives the list still in its old order; the item is then moved, so
            // a move from 0 to 2 on [A, B, C] gives [B, C, A].
            DB.reorderShelf(shelves, fromPosition, toPosition);
            Shelf shelf = shelves.remove(fromPosition);
            shelves.add(toPosition, shelf);
            notifyItemMoved(fromPosition, toPosition);
        }

        public void addShelf(String name) {
            // Gets a new Shelf for the current mode from DB, names and saves it, then appends it
            // as the last row.
            Shelf shelf = DB.getShelfByType(secretMode);
            shelf.name = name;
            shelf.saveModel();
            shelves.add(shelf);
            notifyItemInserted(getItemCount() - 1);
        }

        /**
         * Removes the shelf from the database, the list and the view; if it was the current shelf,
         * the first remaining shelf becomes current and its row is rebound to show the check.
         */
        public void deleteShelf(int position) {
            long deletedShelfId = shelves.get(position).getShelfId();
            DB.removeShelf(deletedShelfId);
            shelves.remove(position);
            adapter.notifyItemRemoved(position);
            if (deletedShelfId == currentShelfId) {
                currentShelfId = shelves.get(0).getShelfId();

                adapter.notifyItemChanged(0);
            }
        }

        /**
         * True when the shelf has books; onSwiped then asks for confirmation before deleting.
         */
        public boolean isDeletable(int position) {
            return shelves.get(position).hasBooks();
        }

        public boolean isCurrentShelf(int position) {
            return shelves.get(position).getShelfId() == currentShelfId;
        }

        private View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;

                // Position comes from the clicked view because the listener serves every row.
                int position = recyclerView.getChildAdapterPosition(v);
                final Shelf shelf = shelves.get(position);

                // In selection mode a tap opens a rename dialog prefilled with the shelf's present
                // name; otherwise it picks the shelf.
                if (selectionMode) {
                    new MaterialDialog.Builder(v.getContext())
                            .title(R.string.input_shelf_name)
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .input("本棚名", shelf.name, false, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    adapter.renameShelf(position, input.toString());
                                }
                            })
                            .show();
                } else {
                    // The chosen id is returned with RESULT_OK under the same key used in the
                    // launch intent.
                    currentShelfId = shelf.getShelfId();
                    ShelfAdapter.this.notifyDataSetChanged();

                    intent = new Intent();
                    intent.putExtra("current_shelf_id", currentShelfId);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        };
    }

    /**
     * Caches the title, check and drag views, each looked up once per inflated row.
     */
    private class ShelfItemHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        private ImageView checkView;

        private ImageView dragView;

        public ShelfItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textView);
            checkView = (ImageView) itemView.findViewById(R.id.check);
            dragView = (ImageView) itemView.findViewById(R.id.drag);
        }

    }
}
