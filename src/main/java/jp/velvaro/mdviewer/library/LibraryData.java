/*
 * Holds the library's settings as one instance per application. Sort type, title mode, layout and
 * the last shelf persist through LibraryPreferences, while secret mode lives only in memory. Every
 * setter posts its own event on a private EventBus that screens join through register. Getters
 * read the preferences and the database on each call, and loadCursor chooses which query backs a
 * shelf page.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import java.util.List;
import java.util.Locale;

import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Series;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.main.AppProfile;

import org.greenrobot.eventbus.EventBus;

/**
 * The library's state, shared by its screens: the shelves of the current mode, the current shelf,
 * sort type, grouping, layout and secret mode. Changes are posted on the library's own bus.
 */
public class LibraryData {

    public static class SortTypeChangeEvent {
    }

    public static class TitleModeChangeEvent {
    }

    public static class SecretModeChangeEvent {
    }

    public static class LayoutModeChangeEvent {
    }

    public static class ShelfChangeEvent {
    }

    public static class ActionModeChangeEvent {
        public long shelfId;
        public int position;

        public ActionModeChangeEvent(long shelfId, int position) {
            this.shelfId = shelfId;
            this.position = position;
        }
    }

    private static LibraryData instance;

    private final Context application;
    /**
     * A bus of its own, not the default one, so library events reach only subscribers registered
     * here. When getInstance replaces the instance, subscribers of the old one no longer hear the
     * new one.
     */
    private final EventBus bus = new EventBus();
    private final LibraryPreferences preferences;
    private final AppProfile profile;
    /**
     * Not persisted, so each new instance starts with secret mode off and the secret shelves need
     * the passcode again.
     */
    private boolean secretMode;

    /**
     * One instance per application; a new application (as each Robolectric test makes) gets its own.
     */
    public static synchronized LibraryData getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new LibraryData(application);
        }
        return instance;
    }

    private LibraryData(Context context) {
        application = context;
        preferences = new LibraryPreferences(context);
        profile = new AppProfile(context);
    }

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    /**
     * The secret shelves in secret mode, else the normal ones, in their order.
     */
    public List<Shelf> getShelves() {
        return DB.getShelves(secretMode);
    }

    /**
     * The last shelf shown, or the first shelf when that one is not among the current shelves.
     */
    public long getCurrentShelfId() {
        // With a last id of 7 and shelves 3 and 5, this returns 3. With no shelves it returns 0.
        // The fallback is not written back, so the preferences keep 7 until a shelf is set.
        long shelfId = preferences.getLastShelfId();
        List<Shelf> shelves = getShelves();
        for (Shelf shelf : shelves) {
            if (shelf.getShelfId() == shelfId) {
                return shelfId;
            }
        }
        return shelves.isEmpty() ? 0 : shelves.get(0).getShelfId();
    }

    public void setCurrentShelfId(long shelfId) {
        preferences.setLastShelfId(shelfId);
        bus.post(new ShelfChangeEvent());
    }

    /**
     * Same as setCurrentShelfId, so it also posts ShelfChangeEvent.
     */
    public void selectShelf(long shelfId) {
        setCurrentShelfId(shelfId);
    }

    public int getSortType() {
        return preferences.getSortType();
    }

    public void setSortType(int sortType) {
        preferences.setSortType(sortType);
        bus.post(new SortTypeChangeEvent());
    }

    /**
     * Only the default sort follows the positions that dragging writes.
     */
    public boolean isManualSort() {
        // Compares the stored int with an enum ordinal, so reordering the DB.SortType constants
        // would make stored sort types map to different sorts.
        return getSortType() == DB.SortType.Default.ordinal();
    }

    public boolean isTitleMode() {
        return preferences.isTitleMode();
    }

    public void setTitleMode(boolean titleMode) {
        preferences.setTitleMode(titleMode);
        bus.post(new TitleModeChangeEvent());
    }

    /**
     * Grouping has no setting of its own. It follows title mode, so setTitleMode also switches
     * loadCursor between series rows and book rows.
     */
    public boolean isSeriesGroupingEnabled() {
        return isTitleMode();
    }

    public boolean isListLayout() {
        return preferences.isListLayout();
    }

    public void setListLayout(boolean listLayout) {
        preferences.setListLayout(listLayout);
        bus.post(new LayoutModeChangeEvent());
    }

    public boolean isSecretMode() {
        return secretMode;
    }

    public void setSecretMode(boolean secretMode) {
        this.secretMode = secretMode;
        // Posted even when the mode does not change.
        bus.post(new SecretModeChangeEvent());
    }

    /**
     * The secret shelf is in use once its passcode has been set.
     */
    public boolean isSecretEnabled() {
        // A stored PasscodeKey of any value counts as enabled. Only a null read means not enabled.
        return profile.read("PasscodeKey") != null;
    }

    public boolean isRightToLeft() {
        // Read from the default locale on each call, not from any view's layout direction.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public String getSeriesTitle(String seriesId) {
        Series series = DB.findSeries(seriesId);
        return series == null ? null : series.seriesName;
    }

    /**
     * The books of one series, the series of a shelf with series grouping, else the shelf's books,
     * in the current sort order.
     */
    public Cursor loadCursor(long shelfId, String seriesId) {
        if (seriesId != null) {
            // A single series' page ignores both the sort type and the grouping setting.
            return DB.queryShelfBooksBySeries(shelfId, seriesId).e();
        }
        // The stored int indexes DB.SortType.values(), so a value outside that range throws
        // ArrayIndexOutOfBoundsException.
        DB.SortType sortType = DB.SortType.values()[getSortType()];
        if (isSeriesGroupingEnabled()) {
            return DB.queryShelfSeries(shelfId, sortType).e();
        }
        return DB.queryShelfBooks(shelfId, sortType).e();
    }

    /**
     * ids are shelf_series ids when series is set, else shelf_book ids.
     */
    public void moveBooks(long[] ids, long targetShelfId, boolean series) {
        // Series rows and single book rows go to different DB calls. Neither branch posts a
        // library event.
        if (series) {
            DB.moveShelfSeries(ids, targetShelfId);
        } else {
            DB.addShelfBooks(ids, targetShelfId);
        }
    }

    public void moveItem(Cursor cursor, long itemId, int fromPosition, int toPosition, boolean series) {
        // fromPosition and toPosition are positions in cursor as it was before the move. series
        // says whether its rows are shelf_series rows, as in moveBooks.
        DB.reorderItem(cursor, itemId, fromPosition, toPosition, series);
    }
}
