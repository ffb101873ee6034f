/*
 * A sheet item whose page is a placeholder identified only by a string; it is laid out centred and
 * always reports itself as a spread.
 */
package jp.welvimex.android.chogazo.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class BlankSheetItem extends SheetItem {

    BlankSheetItem(@NonNull String name, int order) {
        // The name becomes the page identifier, placed with CENTER layout at the given order.
        super(new BlankPageItem(name), SheetLayout.CENTER, order);
    }

    @Override
    boolean isSpread() {
        return true;
    }

    /**
     * Placeholder page whose id, location and CFI value all resolve to the same identifier string,
     * and which has no clickable map.
     */
    private static class BlankPageItem implements PageItem {
        private final Cfi cfi;
        private final String identifier;

        BlankPageItem(@NonNull String identifier) {
            this.identifier = identifier;
            // The CFI value is the page identifier, read through getPageId on each call.
            cfi = new SimpleCfi() {
                @Override
                @NonNull
                public String getValue() {
                    return BlankPageItem.this.getPageId();
                }
            };
        }

        @Override
        @NonNull
        public String getPageId() {
            return BlankPageItem.this.getLocation();
        }

        @Override
        @NonNull
        public Cfi getCfi() {
            return cfi;
        }

        @NonNull
        @Override
        public String getLocation() {
            return identifier;
        }

        @Nullable
        @Override
        public ClickableMap getClickableMap() {
            return null;
        }
    }
}
