/*
 * Saves a ShelfFragment's checked item positions into a Bundle and reads them back, under the key
 * "checkedItemPositions". The superclass runs after the read in restore and before the write in
 * save.
 */
package jp.velvaro.mdviewer.library;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ShelfFragment$$Icepick<T extends ShelfFragment> extends Injector.Object<T> {
    private static final Map<String, Bundler<?>> bundlers = new HashMap();
    private static final Injector.Helper helper = new Injector.Helper("jp.velvaro.mdviewer.library.ShelfFragment$$Icepick.", bundlers);

    @Override
    public void restore(T target, Bundle state) {
        // A null bundle means nothing was saved, so the field keeps whatever value it already has.
        if (state == null) {
            return;
        }
        target.checkedItemPositions = helper.getIntArray(state, "checkedItemPositions");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        helper.putIntArray(state, "checkedItemPositions", target.checkedItemPositions);
    }
}
