/*
 * Keeps the pager, the title and the options menu in line with LibraryData. A page swipe writes
 * the current shelf id. While the screen is started, the shelf, secret-mode, data and user events
 * redraw the pages and move the pager back to that shelf. The options menu toggles the floating
 * menu fragment, the list layout and secret mode, and entering secret mode goes through the
 * passcode locker.
 */
package jp.velvaro.mdviewer.library;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.event.DataChangeEvent;
import jp.velvaro.mdviewer.data.event.UserChangeEvent;
import jp.velvaro.mdviewer.data.model.Shelf;

import org.greenrobot.eventbus.Subscribe;

/**
 * The screen the app lands on: one page per shelf in a ViewPager, the nested shelf of a series
 * above it in R.id.shelf, and the floating library menu on top.
 */
public class LibraryActivity extends AppCompatActivity {

    /**
     * The tag lets onCreate find the menu fragment the system restored after recreation, so a
     * second one is not added.
     */
    private static final String MENU_TAG = "LibraryMenuFragment";

    private LibraryData libraryData;
    private ViewPager pager;
    private ShelfPagerAdapter adapter;
    private LibraryMenuFragment menuFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library);

        libraryData = LibraryData.getInstance(this);

        adapter = new ShelfPagerAdapter(getSupportFragmentManager(), libraryData);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Saving the id also posts ShelfChangeEvent, which comes back to onShelfChanged.
                // showCurrentShelf then finds the pager already on that page and only updates the
                // title.
                libraryData.setCurrentShelfId(adapter.getItemId(position));
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        menuFragment = (LibraryMenuFragment) fm.findFragmentByTag(MENU_TAG);
        if (menuFragment == null) {
            menuFragment = new LibraryMenuFragment();
            fm.beginTransaction().add(R.id.floating_menu, menuFragment, MENU_TAG).commit();
        }
        // Pushing or popping a series shelf changes the back stack, and the shelf title returns
        // only when the stack is empty again.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateTitle();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shelves may have been added, renamed or removed by another screen meanwhile.
        libraryData.register(this);
        AppBus.register(this);
        refreshShelves();
    }

    @Override
    protected void onStop() {
        super.onStop();
        libraryData.unregister(this);
        // Unregistering here pairs with the registration in onStart, so no event reaches this
        // activity while it is stopped.
        AppBus.unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.library, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks are read from LibraryData each time the menu is prepared, and
        // refreshShelves calls invalidateOptionsMenu so that a mode change shows.
        menu.findItem(R.id.library_secret).setChecked(libraryData.isSecretMode());
        menu.findItem(R.id.library_list_layout).setChecked(libraryData.isListLayout());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.library_menu:
                // Flips the floating menu's open state. The same fragment instance is kept across
                // toggles.
                menuFragment.setOpen(!menuFragment.isOpen());
                return true;
            case R.id.library_secret:
                toggleSecretMode();
                return true;
            case R.id.library_list_layout:
                libraryData.setListLayout(!libraryData.isListLayout());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onShelfChanged(LibraryData.ShelfChangeEvent event) {
        showCurrentShelf();
    }

    @Subscribe
    public void onSecretModeChanged(LibraryData.SecretModeChangeEvent event) {
        // A series opened from the other mode's shelves is closed with them.
        getSupportFragmentManager().popBackStack("ShelfFragmentSeries", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        refreshShelves();
    }

    /**
     * Shelves change with the user (login, logout) and with edits; the pager must be told before
     * it lays out again.
     */
    @Subscribe
    public void onDataChanged(DataChangeEvent event) {
        refreshShelves();
    }

    @Subscribe
    public void onUserChanged(UserChangeEvent event) {
        refreshShelves();
    }

    /**
     * The secret shelves are shown only after the passcode: the first time it is chosen and
     * confirmed, after that it is asked for. Leaving secret mode needs none.
     */
    private void toggleSecretMode() {
        // setSecretMode(false) posts SecretModeChangeEvent, which pops any open series shelf and
        // refreshes the pages.
        if (libraryData.isSecretMode()) {
            libraryData.setSecretMode(false);
            return;
        }
        // Secret mode is set only from the unlock handler, so the mode changes only if the locker
        // calls it.
        new PasscodeLocker(this)
                .setOnUnlockHandler(new PasscodeLocker.OnUnlockHandler() {
                    @Override
                    public void handle() {
                        libraryData.setSecretMode(true);
                    }
                })
                .show();
    }

    private void refreshShelves() {
        // The purchase history gets the library's extras, and with them the mode.
        getIntent().putExtra("secret_mode", libraryData.isSecretMode());
        // notifyDataSetChanged comes before showCurrentShelf, so that the loop there reads the new
        // page count and ids.
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
        showCurrentShelf();
    }

    private void showCurrentShelf() {
        long shelfId = libraryData.getCurrentShelfId();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches pages by shelf id, not by index, because the shelf at a given position
            // changes when shelves are added or removed or the mode switches. false skips the
            // scroll animation. If no page has the id, the pager stays where it is.
            if (adapter.getItemId(i) == shelfId && pager.getCurrentItem() != i) {
                pager.setCurrentItem(i, false);
            }
        }
        updateTitle();
    }

    private void updateTitle() {
        // A nested series shelf shows the series title, which it sets itself.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            return;
        }
        // setTitle is called for each matching shelf. If no shelf matches, for example when there
        // are no shelves, the previous title is left in place.
        long shelfId = libraryData.getCurrentShelfId();
        List<Shelf> shelves = libraryData.getShelves();
        for (Shelf shelf : shelves) {
            if (shelf.getShelfId() == shelfId) {
                setTitle(shelf.name);
            }
        }
    }
}
