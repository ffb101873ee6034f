/*
 * Broadcasts bookmark and highlight removals to registered listeners through a private EventBus;
 * listeners register, receive the matching event objects, and unregister to stop.
 */
package jp.velvaro.mdbooks.viewer.model;

import org.greenrobot.eventbus.EventBus;

public class StorageProxy {

    /**
     * Own bus, not EventBus.getDefault(), so only objects registered here get these events.
     */
    private static EventBus bus = new EventBus();

    public static class BookmarkRemoveEvent {
        public Bookmark bookmark;
        BookmarkRemoveEvent(Bookmark bookmark) {
            this.bookmark = bookmark;
        }
    }
    public static class HighlightRemoveEvent {
        public String highlightId;
        HighlightRemoveEvent(String highlightId) {
            this.highlightId = highlightId;
        }
    }

    public static void register(Object object) {
        bus.register(object);
    }
    public static void unregister(Object object) {
        bus.unregister(object);
    }

    public static void notifyBookmarkRemoved(Bookmark bookmark) {
        bus.post(new BookmarkRemoveEvent(bookmark));
    }
    public static void notifyHighlightRemoved(String highlightId) {
        bus.post(new HighlightRemoveEvent(highlightId));
    }

}
