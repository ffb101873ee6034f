/*
 * Holds the viewer's page list, current page index and spread choice, and derives the layout flags
 * (horizontal, reversed, leftAligned, doubleSpread) from orientation, reading direction and
 * spread. The spread choice is stored separately for portrait and landscape in SharedPreferences
 * and reloaded whenever the orientation is set. Changes to index, pages and spread are reported to
 * the Listener, so setListener must come before any of those setters changes a value, or the call
 * throws NullPointerException.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

class PageState {

    private static final String TAG = "MDBViewerOMF";
    private static final String PREF_PORTRAIT_PAGE_SPREAD = "PortraitPageSpread";
    private static final String PREF_LANDSCAPE_PAGE_SPREAD = "LandscapePageSpread";

    private SharedPreferences preferences;
    private Listener listener;
    private int[] pages;
    private int pageIndex;
    private boolean navigable;
    private boolean leftToRight, portrait, pageSpread, ready;
    private boolean horizontal, reversed, leftAligned, doubleSpread;

    PageState(Context context) {
        // Mode 0 opens the preferences file named by TAG as private to the app.
        preferences = context.getSharedPreferences(TAG, 0);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    int getPageIndex() {
        return pageIndex;
    }

    void setPageIndex(int pageIndex) {
        // Returns early on an equal index, so the listener hears only real changes.
        if (this.pageIndex == pageIndex) {
            return;
        }
        this.pageIndex = pageIndex;
        listener.onPageIndexChanged(pageIndex);
    }

    void setPages(int[] pages) {
        // Compares contents, so a new array with the same values, or null after null, does not
        // notify.
        if (Arrays.equals(pages, this.pages)) {
            return;
        }
        this.pages = pages;
        listener.onPagesChanged(pages);
    }

    boolean getNavigable() {
        return navigable;
    }

    void setNavigable(boolean navigable) {
        this.navigable = navigable;
    }

    void setLeftToRight(boolean leftToRight) {
        this.leftToRight = leftToRight;
    }

    void setPortrait(boolean portrait) {
        this.portrait = portrait;
        // portrait is assigned first so that setPageSpread saves under the key for the new
        // orientation. updateFlags runs again because setPageSpread returns early without updating
        // when the loaded value equals the current one.
        setPageSpread(portrait ? loadPortraitPageSpread() : loadLandscapePageSpread());
        updateFlags();
    }

    boolean getPortrait() {
        return portrait;
    }

    boolean getPageSpread() {
        return pageSpread;
    }

    boolean getReady() {
        return ready;
    }

    void setPageSpread(boolean b) {
        if (pageSpread == b) {
            return;
        }
        pageSpread = b;
        // The key follows the orientation current at the time of the call.
        if (portrait) {
            savePortraitPageSpread(b);
        } else {
            saveLandscapePageSpread(b);
        }
        updateFlags();
        listener.onPageSpreadChanged(b);
    }

    void setReady(boolean b) {
        if (ready == b) {
            return;
        }
        // Unlike the other setters, ready sends no notification.
        this.ready = b;
    }

    boolean getHorizontal() {
        return horizontal;
    }

    boolean getReversed() {
        return reversed;
    }

    boolean getLeftAligned() {
        return leftAligned;
    }

    boolean getDoubleSpread() {
        return doubleSpread;
    }

    /**
     * leftToRight is read only here, so setLeftToRight takes effect at the next update. leftAligned
     * is true exactly when portrait equals pageSpread; for example, portrait without pageSpread
     * gives horizontal and doubleSpread true and leftAligned false.
     */
    private void updateFlags() {
        horizontal = portrait || pageSpread;
        reversed = horizontal && !leftToRight;
        leftAligned = portrait ^ !pageSpread;
        doubleSpread = portrait && !pageSpread;
    }

    private boolean loadPortraitPageSpread() {
        // A portrait spread defaults to false, while the landscape one defaults to true.
        return preferences.getBoolean(PREF_PORTRAIT_PAGE_SPREAD, false);
    }

    private void savePortraitPageSpread(boolean b) {
        preferences.edit().putBoolean(PREF_PORTRAIT_PAGE_SPREAD, b).apply();
    }

    private boolean loadLandscapePageSpread() {
        return preferences.getBoolean(PREF_LANDSCAPE_PAGE_SPREAD, true);
    }

    private void saveLandscapePageSpread(boolean b) {
        preferences.edit().putBoolean(PREF_LANDSCAPE_PAGE_SPREAD, b).apply();
    }

    interface Listener {
        void onPageIndexChanged(int pageIndex);

        void onPagesChanged(int[] pages);

        void onPageSpreadChanged(boolean spread);
    }
}
