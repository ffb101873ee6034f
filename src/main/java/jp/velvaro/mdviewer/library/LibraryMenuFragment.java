/*
 * Shows the library screen's floating menu bar and turns its taps into dialogs or activities.
 * onCreateView builds one icon-and-title item for each sort type and each grouping, plus items for
 * shelves, purchase history and store. refreshMenu shows five of them, picking the sort and group
 * items from the current LibraryData state. While resumed, the fragment is registered with
 * LibraryData and with the profile event bus, and each sort, title-mode, secret-mode or login
 * event rebuilds the bar. A tap closes the menu and dispatches by position; dialog choices are
 * written into LibraryData, and the shelf picker's result comes back through onActivityResult.
 */
package jp.velvaro.mdviewer.library;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.event.MDCMSProfileLoginEvent;
import jp.velvaro.mdviewer.R;
import jp.welrovik.floating.FloatingItem;
import jp.welrovik.floating.FloatingMenuBar;
import jp.welrovik.floating.FloatingMenuFragment;

import org.greenrobot.eventbus.Subscribe;

public class LibraryMenuFragment extends FloatingMenuFragment {

    /**
     * Indexed by the stored sort type, so its order must match the sort dialog's list and the
     * values 0 to 3 that getSortType returns.
     */
    private FloatingItem[] sortItems;
    /**
     * Index 0 is grouping by book and index 1 is grouping by series, which is title mode.
     */
    private FloatingItem[] groupItems;
    private FloatingItem shelvesItem;
    private FloatingItem historyItem;
    private FloatingItem storeItem;

    /**
     * Assigned in onActivityCreated, so it is non-null before onResume and before any menu tap
     * uses it.
     */
    private LibraryData data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);

        getHeader().setCenterImage(R.drawable.shelf_logo);

        getMenuBar().setListener(new ClickListener());

        // With a stored sort type of 2, refreshMenu shows the third entry, the author item, in
        // slot 0.
        sortItems = new FloatingItem[] {
                FloatingItem.builder().image(getIconDrawable(R.drawable.ic_sort_default)).title(getString(R.string.sort_default)).build(),
                FloatingItem.builder().image(getIconDrawable(R.drawable.ic_sort_title)).title(getString(R.string.sort_title)).build(),
                FloatingItem.builder().image(getIconDrawable(R.drawable.ic_sort_author)).title(getString(R.string.sort_author)).build(),
                FloatingItem.builder().image(getIconDrawable(R.drawable.ic_sort_add)).title(getString(R.string.sort_add)).build()
        };

        groupItems = new FloatingItem[] {
                FloatingItem.builder().image(getIconDrawable(R.drawable.ic_group_book)).title(getString(R.string.group_book)).build(),
                FloatingItem.builder().image(getIconDrawable(R.drawable.ic_group_series)).title(getString(R.string.group_series)).build()
        };

        shelvesItem = FloatingItem.builder().image(getIconDrawable(R.drawable.ic_shelves)).title(getString(R.string.shelves)).build();
        historyItem = FloatingItem.builder().image(getIconDrawable(R.drawable.ic_history)).title(getString(R.string.library_purchase_history_short)).build();
        storeItem = FloatingItem.builder().image(getIconDrawable(R.drawable.ic_store)).title(getString(R.string.store)).build();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        data = LibraryData.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause means events are delivered only while the
        // fragment is resumed.
        data.register(this);

        MDCMSProfile profile = MDCMSProfile.getInstance(null);
        profile.getEventBus().register(this);

        // Rebuilt on every resume because change events posted while paused were not received.
        refreshMenu();
    }

    @Override
    public void onPause() {
        super.onPause();

        data.unregister(this);

        MDCMSProfile profile = MDCMSProfile.getInstance(null);
        profile.getEventBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Starting from the current shelf means a result with no Intent, such as a cancel, sets
        // the same shelf again. An Intent without the extra yields shelf 0. No request or result
        // code is checked.
        long shelfId = this.data.getCurrentShelfId();

        if (data != null)
            shelfId = data.getLongExtra("current_shelf_id", 0);

        this.data.setCurrentShelfId(shelfId);
    }

    /**
     * Each of the four subscribers only rebuilds the bar from the current state.
     */
    @Subscribe
    public void onSortTypeChanged(LibraryData.SortTypeChangeEvent event) {
        refreshMenu();
    }

    @Subscribe
    public void onTitleModeChanged(LibraryData.TitleModeChangeEvent event) {
        refreshMenu();
    }

    @Subscribe
    public void onSecretModeChanged(LibraryData.SecretModeChangeEvent event) {
        refreshMenu();
    }

    @Subscribe
    public void onLogin(MDCMSProfileLoginEvent event) {
        refreshMenu();
    }

    /**
     * Resources.getDrawable(int) is deprecated from Lollipop, so older releases use it and newer
     * ones use the themed Context call.
     */
    @SuppressWarnings("deprecation")
    private Drawable getIconDrawable(int resId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return getResources().getDrawable(resId);
        else
            return getActivity().getDrawable(resId);
    }

    /**
     * Slots are fixed as 0 sort, 1 group, 2 shelves, 3 history and 4 store; ClickListener relies
     * on the same order.
     */
    private void refreshMenu() {
        getMenuBar().setItems(
                sortItems[data.getSortType()],
                groupItems[data.isTitleMode() ? 1 : 0],
                shelvesItem,
                historyItem,
                storeItem
        );

        boolean loggedIn = MDCMSProfile.getInstance(null).isLoggedIn();
        // The view tagged 3 is enabled only when logged in; slot 3 in the list above is the
        // purchase-history item.
        getMenuBar().findViewByTag(3).setEnabled(loggedIn);
    }

    private void showSortDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.sort)
                .items(new String[] {
                        getString(R.string.sort_default),
                        getString(R.string.sort_title),
                        getString(R.string.sort_author),
                        getString(R.string.sort_add)
                })
                .itemsCallbackSingleChoice(data.getSortType(), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        data.setSortType(which);
                        return true;
                    }
                })
                .show();
    }

    private void showGroupDialog() {
        int index = data.isTitleMode() ? 1 : 0;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.group)
                .items(new String[] {
                        getString(R.string.group_book),
                        getString(R.string.group_series)
                })
                .itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Index 1 of the list is the series entry, so picking it turns title mode
                        // on.
                        data.setTitleMode(which == 1);
                        return true;
                    }
                })
                .show();
    }

    private void selectShelf() {
        long shelfId = data.getCurrentShelfId();
        boolean personal = data.isSecretMode();

        // Passes the current shelf and the secret-mode flag. Request code 0 brings the picked
        // shelf back through onActivityResult.
        Intent intent = ShelfSelectActivity.createIntent(getActivity(), shelfId, true, personal);
        startActivityForResult(intent, 0);
    }

    private void openPurchaseHistory() {
        Intent intent = new Intent(getActivity(), PurchaseHistoryActivity.class);
        // Forwards every extra of the hosting activity's launch Intent to the history screen.
        intent.putExtras(getActivity().getIntent());
        startActivity(intent);
    }

    private void openStore() {
        String url = "http://store.example/r/viewerstore";
        // The browser uses EXTRA_APPLICATION_ID to group launches from one app, so repeated store
        // taps can reuse the same browser window.
        String browserId = getContext().getPackageName() + ".sequence";

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, browserId);
        startActivity(intent);
    }

    /**
     * Maps each tapped position to the item placed at that slot by refreshMenu.
     */
    private class ClickListener implements FloatingMenuBar.OnClickListener {

        @Override
        public void onItemClick(FloatingMenuBar menuBar, int position) {
            // Closes the menu first, so the dialog or activity opens over a closed menu.
            setOpen(false);

            switch (position) {
                case 0:
                    showSortDialog();
                    break;
                case 1:
                    showGroupDialog();
                    break;
                case 2:
                    selectShelf();
                    break;
                case 3:
                    openPurchaseHistory();
                    break;
                case 4:
                    openStore();
                    break;
            }
        }
    }
}
