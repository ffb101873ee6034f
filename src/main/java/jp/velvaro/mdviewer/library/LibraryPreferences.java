/*
 * Stores library settings in the private "mdb_library" SharedPreferences file: the last shelf,
 * title mode, list layout and sort type. Defaults are shelf 0, title mode off, list layout off and
 * sort type 0.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.SharedPreferences;

public class LibraryPreferences {

    private SharedPreferences prefs;

    LibraryPreferences(Context context) {
        prefs = context.getSharedPreferences("mdb_library", Context.MODE_PRIVATE);
    }

    long getLastShelfId() {
        return prefs.getLong("last_shelf_id", 0);
    }

    void setLastShelfId(long id) {
        // apply() writes to disk in the background, but later reads through this same prefs object
        // see the new value at once.
        prefs.edit().putLong("last_shelf_id", id).apply();
    }

    boolean isTitleMode() {
        return prefs.getBoolean("title_mode", false);
    }

    void setTitleMode(boolean titleMode) {
        prefs.edit().putBoolean("title_mode", titleMode).apply();
    }

    boolean isListLayout() {
        return prefs.getBoolean("list_layout", false);
    }

    void setListLayout(boolean listLayout) {
        prefs.edit().putBoolean("list_layout", listLayout).apply();
    }

    int getSortType() {
        return prefs.getInt("sort_type", 0);
    }

    void setSortType(int type) {
        prefs.edit().putInt("sort_type", type).apply();
    }
}
