/*
 * Serializable viewer settings, passed to viewers through fragment arguments. Defaults are an
 * enabled bookmark button and useLastPage true. Builder edits one private instance and build()
 * returns a copy, so setters called after build() do not change configs already built.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import java.io.Serializable;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public class ViewerConfig implements Serializable {

    BookmarkButtonMode bookmarkButtonMode = BookmarkButtonMode.ENABLE;
    boolean useLastPage = true;

    ViewerConfig() {
    }
    /**
     * Copies each field by hand; a field added to the class must also be copied here or build()
     * will drop it.
     */
    ViewerConfig(ViewerConfig base) {
        this.bookmarkButtonMode = base.bookmarkButtonMode;
        this.useLastPage = base.useLastPage;
    }

    public boolean isUseLastPage() {
        return useLastPage;
    }

    public BookmarkButtonMode getBookmarkButtonMode() {
        return bookmarkButtonMode;
    }

    @Keep
    @KeepClassMembers
    public enum BookmarkButtonMode {
        HIDE,
        DISABLE,
        ENABLE,
    }

    @Keep
    @KeepClassMembers
    public static class Builder {
        private ViewerConfig config = new ViewerConfig();

        public Builder setUseLastPage(boolean useLastPage) {
            config.useLastPage = useLastPage;
            return this;
        }

        public Builder setBookmarkButtonMode(BookmarkButtonMode bookmarkButtonMode) {
            config.bookmarkButtonMode = bookmarkButtonMode;
            return this;
        }

        public ViewerConfig build() {
            return new ViewerConfig(config);
        }

    }
}
